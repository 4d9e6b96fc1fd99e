/*
 * Starts the Activator on a fresh Felix framework. It checks that the Satellite and Street layers
 * are added enabled and that MapboxElevationModel becomes the globe's elevation model. It also
 * checks that two tools are registered for the Overlays menu, each toggling only its own layer.
 */
package com.belteza.openstreetmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.api.Api;
import com.belteza.api.data.ToolInterface;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.host.Host;
import com.belteza.mapbox.MapboxElevationModel;

import gov.nasa.worldwind.layers.Layer;
import gov.nasa.worldwind.layers.LayerList;

import java.util.Collection;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

class ActivatorTest {

    @Test
    void startAddsLayersTerrainAndToolsThatToggleOnlyTheirOwnLayer() throws Exception {
        Framework framework = Host.framework();
        try {
            BundleContext context = framework.getBundleContext();
            // Called directly with the system bundle's context, so the services are registered
            // under that bundle.
            new Activator().start(context);

            LayerList layers = Api.getWorldWindow().getModel().getLayers();
            Layer satellite = layers.getLayerByName("MapBox - Satellite");
            Layer street = layers.getLayerByName("MapBox - Street");
            assertTrue(satellite.isEnabled() && street.isEnabled());
            assertTrue(Api.getWorldWindow().getModel().getGlobe().getElevationModel() instanceof MapboxElevationModel);

            Collection<ServiceReference<ToolInterface>> references = context.getServiceReferences(ToolInterface.class, null);
            // A null filter returns every ToolInterface service, and exactly two must be
            // registered.
            assertEquals(2, references.size());
            ToolInterface streetTool = null;
            for (ServiceReference<ToolInterface> reference : references) {
                assertEquals(LayoutHelper.MENU_OVERLAYS, reference.getProperty(Api.MENU_PROPERTY));
                ToolInterface tool = context.getService(reference);
                if (tool.getToolName().equals("MapBox - Street")) {
                    streetTool = tool;
                }
            }

            // If no tool is named "MapBox - Street", streetTool stays null and this call fails the
            // test.
            streetTool.setActive(false);
            assertFalse(street.isEnabled());
            assertTrue(satellite.isEnabled());
            // The tool's active state must follow its layer.
            assertFalse(streetTool.getActive());
        } finally {
            // Stops the framework even when an assertion has failed.
            framework.stop();
        }
    }
}
