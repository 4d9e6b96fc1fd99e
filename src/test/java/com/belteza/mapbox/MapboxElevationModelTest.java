/*
 * Checks that MapboxElevationModel, fed by the local MapboxStandIn server, returns heights close
 * to the plane 50 * lat + 20 * lon that its terrain tiles encode. It also checks that a refused
 * download leaves no cache file behind. Both tests read heights through elevation(), which deletes
 * the level 0 tile file and then polls until a loaded height appears.
 */
package com.belteza.mapbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.belteza.host.MapboxStandIn;

import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.util.LevelSet;
import gov.nasa.worldwind.util.Tile;
import gov.nasa.worldwind.util.TileKey;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MapboxElevationModelTest {

    /**
     * Runs before any model exists, so the https routing to the loopback server is in place for
     * the first download.
     */
    @BeforeAll
    static void startMapbox() throws Exception {
        MapboxStandIn.start();
    }

    @Test
    void heightsInSeveralTilesMatchTheTerrainTiles() throws Exception {
        MapboxElevationModel model = new MapboxElevationModel("test-token");
        // The tolerance is one pixel's change: 45 / 256 ≈ 0.18 degrees times at most 50 + 20 = 70
        // m per degree, about 12.3 m.
        for (double[] place : new double[][] {{10, 20}, {40, 20}, {-30, -100}, {60, 120}}) {
            // within a pixel of a zoom 3 terrain tile
            assertEquals(MapboxStandIn.height(place[0], place[1]), elevation(model, place[0], place[1]), 70 * 45.0 / 256);
        }
    }

    @Test
    void refusedDownloadIsNeitherKeptNorWrittenSoTheTileIsFetchedAgain() throws Exception {
        // MapboxStandIn answers 401 when a request has no non-empty access_token value.
        MapboxElevationModel refused = new MapboxElevationModel("");
        File file = tileFile(refused, -60, -160);
        file.delete();
        refused.getUnmappedElevation(Angle.fromDegrees(-60), Angle.fromDegrees(-160));
        // Gives a wrongly written file up to 40 * 50 ms = 2 s to appear.
        for (int i = 0; i < 40 && !file.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(file.exists());
        // A model with a token must still fetch the same tile afresh and get the right height.
        assertEquals(MapboxStandIn.height(-60, -160), elevation(new MapboxElevationModel("test-token"), -60, -160), 70 * 45.0 / 256);
    }

    // The file of the level 0 tile holding a place.
    private static File tileFile(MapboxElevationModel model, double lat, double lon) {
        LevelSet levels = model.getLevels();
        TileKey key = new TileKey(Angle.fromDegrees(lat), Angle.fromDegrees(lon), levels, 0);
        return new File(WorldWind.getDataFileStore().getWriteLocation(),
                new Tile(levels.computeSectorForKey(key), levels.getFirstLevel(), key.getRow(), key.getColumn()).getPath());
    }

    // Deletes the cached level 0 tile, then asks for the height until the model has loaded that tile.
    private static double elevation(MapboxElevationModel model, double lat, double lon) throws InterruptedException {
        tileFile(model, lat, lon).delete();
        double height = model.getMinElevation();
        // getMinElevation() is taken as the not-yet-loaded answer, and polling stops at the first
        // other value or after 600 * 50 ms = 30 s.
        for (int i = 0; i < 600 && height == model.getMinElevation(); i++) {
            Thread.sleep(50);
            height = model.getUnmappedElevation(Angle.fromDegrees(lat), Angle.fromDegrees(lon));
        }
        return height;
    }
}
