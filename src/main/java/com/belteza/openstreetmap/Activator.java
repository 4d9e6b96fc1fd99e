/*
 * Adds two Mapbox imagery layers, satellite and street, and a Mapbox elevation model to the shared
 * world window when the OSGi bundle starts, and registers two toggle tools under the overlays
 * menu. Each tool is bound to one layer and has no state of its own. It reads and writes that
 * layer's enabled flag, so the tool always matches the layer. On stop, the bundle removes the two
 * layers it added.
 */
package com.belteza.openstreetmap;

import com.belteza.api.Api;
import com.belteza.api.data.ToolInterface;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.mapbox.MapboxElevationModel;
import com.belteza.mapbox.MapboxMercatorLayer;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    public static final String LANGUAGE_FILE_NAME = "OpenStreetMap";

    /**
     * Both fields are set in start and then read by stop and by every MapBoxTool, which reaches
     * them through the enclosing instance.
     */
    MapboxMercatorLayer mblayer_Satellite;
    MapboxMercatorLayer mblayer_Street;

    public void start(BundleContext context) throws Exception {

        mblayer_Satellite = new MapboxMercatorLayer(MapboxMercatorLayer.STYLE_SATELLITE, "Mapbox Satellite", ".jpg");
        mblayer_Street = new MapboxMercatorLayer(MapboxMercatorLayer.STYLE_STREETS, "Mapbox Street", ".png");

        // These names replace the ones given to the constructor, and getToolName returns them, so
        // they become the tool labels.
        mblayer_Satellite.setName("MapBox - Satellite");
        mblayer_Street.setName("MapBox - Street");

        Api.getWorldWindow().getModel().getLayers().add(mblayer_Satellite);
        Api.getWorldWindow().getModel().getLayers().add(mblayer_Street);
        // Replaces the globe's current elevation model, using the token supplied by Api.
        Api.getWorldWindow().getModel().getGlobe().setElevationModel(new MapboxElevationModel(Api.getMapBoxToken()));

        // The true flag binds this tool to the satellite layer. The value returned by
        // Api.addMenuComponent is passed as the service properties.
        context.registerService(ToolInterface.class, new MapBoxTool(true), Api.addMenuComponent(LayoutHelper.MENU_OVERLAYS, false));
        context.registerService(ToolInterface.class, new MapBoxTool(false), Api.addMenuComponent(LayoutHelper.MENU_OVERLAYS, false));
    }

    public void stop(BundleContext context) throws Exception {
        // Removal relies on these being the same layer instances that start added.
        Api.getWorldWindow().getModel().getLayers().remove(mblayer_Satellite);
        Api.getWorldWindow().getModel().getLayers().remove(mblayer_Street);
    }

    // Toggles either the satellite layer (isSat) or the street layer.
    private class MapBoxTool implements ToolInterface {

        /**
         * The constructor always overwrites this default.
         */
        private boolean isSat = true;
        private ImageIcon icon;

        public MapBoxTool(boolean sat) {
            isSat = sat;
            if (isSat) {
                icon = new ImageIcon(Activator.class.getResource("/icons/mapbox_green.png"));
            } else {
                icon = new ImageIcon(Activator.class.getResource("/icons/mapbox_grey.png"));
            }
        }

        @Override
        public String getToolName() {
            // The name is read from the layer on each call, so a later rename shows up here.
            return isSat ? mblayer_Satellite.getName() : mblayer_Street.getName();
        }

        @Override
        public String getEnglishToolName() {
            return getToolName();
        }

        @Override
        public boolean isToggle() {
            return true;
        }

        @Override
        public boolean isExclusive() {
            return false;
        }

        @Override
        public boolean getActive() {
            // Reads the live layer flag, so a change made elsewhere is reflected.
            return isSat ? mblayer_Satellite.isEnabled() : mblayer_Street.isEnabled();
        }

        @Override
        public void setActive(boolean newValue) {
            if (isSat) {
                mblayer_Satellite.setEnabled(newValue);
            } else {
                mblayer_Street.setEnabled(newValue);
            }
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener listener) {

        }

        @Override
        public Icon getIcon() {
            return icon;
        }

        @Override
        public String getLicense() {
            return "";
        }

        @Override
        public List<ToolInterface> getSubTools() {
            // A new empty list is returned on each call, because this tool has no sub-tools.
            return new ArrayList<>();
        }
    }
}
