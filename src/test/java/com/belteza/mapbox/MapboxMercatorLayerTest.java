/*
 * Downloads one Street tile from MapboxMercatorLayer through MapboxStandIn. It checks the
 * InfoPanel caching messages, the LAYER change that follows the save, and that the cached file
 * holds the colour the server drew for that tile.
 */
package com.belteza.mapbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.api.ui.InfoPanel;
import com.belteza.host.MapboxStandIn;

import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.avlist.AVKey;
import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.layers.mercator.MercatorSector;
import gov.nasa.worldwind.layers.mercator.MercatorTextureTile;
import gov.nasa.worldwind.util.Level;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class MapboxMercatorLayerTest {

    @Test
    void downloadCachesTheTileServedForItsUrl() throws Exception {
        MapboxStandIn.start();
        Level[] levelZero = new Level[1];
        // The anonymous subclass's initializer reads the first level from inside the layer and
        // hands it out through the array.
        MapboxMercatorLayer layer = new MapboxMercatorLayer(MapboxMercatorLayer.STYLE_STREETS, "Street", ".png") {{
            levelZero[0] = getLevels().getFirstLevel();
        }};
        // Level 0, row 0 (the southernmost), column 5: Mapbox z 3, x 5, y 7.
        MercatorTextureTile tile = new MercatorTextureTile(new MercatorSector(-1.0, -0.75, Angle.fromDegrees(45), Angle.fromDegrees(90)),
                levelZero[0], 0, 5);
        // Deleting the file first means the pixel check can only pass if this download wrote it.
        File file = new File(WorldWind.getDataFileStore().getWriteLocation(), tile.getPath());
        file.delete();
        CountDownLatch saved = new CountDownLatch(1);
        layer.addPropertyChangeListener(AVKey.LAYER, event -> saved.countDown());
        List<Object> caching = new ArrayList<>();
        PropertyChangeListener listener = event -> caching.add(event.getNewValue());
        InfoPanel.getInstance().addPropertyChangeListener("text", listener);

        // Both text changes are caught while this call runs, since the listener is removed right
        // after it returns. Caching starts with "Caching: Street" and ends with " " once no layer
        // is caching.
        layer.downloadTexture(tile);

        InfoPanel.getInstance().removePropertyChangeListener("text", listener);
        assertEquals(List.of("Caching: Street", " "), caching);
        // Waits up to 30 s for the layer's LAYER property change.
        assertTrue(saved.await(30, TimeUnit.SECONDS));
        // Pixel (20, 20) lies inside the white border and above the text, so it carries the
        // background colour for z 3, x 5, y 7.
        assertEquals(MapboxStandIn.color(MapboxMercatorLayer.STYLE_STREETS, 3, 5, 7).getRGB(), ImageIO.read(file).getRGB(20, 20));
    }
}
