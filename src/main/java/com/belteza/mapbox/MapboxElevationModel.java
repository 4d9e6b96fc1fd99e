/*
 * Generates elevation tiles on demand from remote terrain-rgb images. When a tile is not in the
 * local data store, a background task samples a 256x256 grid over the tile's sector and maps each
 * sample to a Web Mercator tile and pixel. It reads the height for that pixel from a decoded image
 * and writes the grid as a little-endian float32 BIL file into the store, then fires a property
 * change so the parent class can load that file. Decoded images sit in a static 128-entry LRU map
 * shared by every instance, and downloadingTiles limits each tile key to one running task.
 */
package com.belteza.mapbox;

import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.avlist.AVKey;
import gov.nasa.worldwind.avlist.AVList;
import gov.nasa.worldwind.avlist.AVListImpl;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.terrain.BasicElevationModel;
import gov.nasa.worldwind.util.Tile;
import gov.nasa.worldwind.util.TileKey;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Elevation model that fetches actual terrain heights from Mapbox's terrain-rgb tiles.
 */
public class MapboxElevationModel extends BasicElevationModel
{
    private final String accessToken;
    /**
     * A key is added before its task is submitted and removed in the task's finally block, so a
     * tile whose generation failed can be requested again later.
     */
    private final Set<TileKey> downloadingTiles = Collections.synchronizedSet(new HashSet<TileKey>());

    // LRU cache of decoded Mapbox terrain tiles, so each tile is downloaded once
    // for all the pixels sampled from it.
    private static final Map<String, float[]> MAPBOX_CACHE = Collections.synchronizedMap(
        new LinkedHashMap<String, float[]>(128, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, float[]> eldest) {
                // The access-order flag passed to the LinkedHashMap makes each get count as a use,
                // so inserting a 129th tile evicts the one read least recently.
                return size() > 128;
            }
        }
    );

    public MapboxElevationModel(String accessToken) {
        super(makeParams());
        this.accessToken = accessToken;
    }

    private static AVList makeParams() {
        AVList params = new AVListImpl();
        String cacheName = "Earth/Mapbox/TerrainRGB";

        params.setValue(AVKey.DATA_CACHE_NAME, cacheName);
        params.setValue(AVKey.DATASET_NAME, cacheName);
        params.setValue(AVKey.FORMAT_SUFFIX, ".bil");
        params.setValue(AVKey.TILE_WIDTH, 256);
        params.setValue(AVKey.TILE_HEIGHT, 256);
        params.setValue(AVKey.SECTOR, Sector.FULL_SPHERE);
        params.setValue(AVKey.LEVEL_ZERO_TILE_DELTA, LatLon.fromDegrees(45.0, 45.0));
        // With 45-degree level-zero tiles, levels 0 to 18 are produced; requestTile maps level n
        // to zoom n + 3.
        params.setValue(AVKey.NUM_LEVELS, 19); // Correspond to Mapbox zoom levels 3 to 21
        params.setValue(AVKey.NUM_EMPTY_LEVELS, 0);

        // BIL formatting
        params.setValue(AVKey.BYTE_ORDER, AVKey.LITTLE_ENDIAN);
        // This must match what requestTile writes: 4-byte floats in little-endian order.
        params.setValue(AVKey.DATA_TYPE, AVKey.FLOAT32);

        // Limits
        params.setValue(AVKey.ELEVATION_MIN, -11000.0);
        params.setValue(AVKey.ELEVATION_MAX, 8850.0);

        return params;
    }

    @Override
    protected void requestTile(final TileKey key)
    {
        final Tile tile = this.createTile(key);
        // Passing false looks the tile path up without checking the class path; a hit means an
        // earlier task already wrote the BIL file.
        URL localUrl = WorldWind.getDataFileStore().findFile(tile.getPath(), false);

        if (localUrl != null) {
            // Already cached, parent handles it
            super.requestTile(key);
            return;
        }

        // Prevent multiple downloads for the same tile
        if (this.downloadingTiles.contains(key)) {
            return;
        }

        this.downloadingTiles.add(key);

        // Run the download/generation on a background task
        WorldWind.getTaskService().addTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // In WorldWind, level 0 of this model corresponds to Mapbox zoom 3
                    int z = key.getLevelNumber() + 3;
                    // Levels 12 and deeper all read zoom-15 images, so deeper tiles resample the
                    // same source pixels more finely.
                    if (z > 15) {
                        z = 15; // Cap at zoom 15
                    }

                    Sector sector = tile.getSector();
                    int width = 256;
                    int height = 256;

                    ByteBuffer bb = ByteBuffer.allocateDirect(width * height * 4);
                    bb.order(ByteOrder.LITTLE_ENDIAN);
                    FloatBuffer fb = bb.asFloatBuffer();

                    // For each row in the tile
                    for (int r = 0; r < height; r++) {
                        // Row 0 is the sector's north edge and row 255 its south edge, so both
                        // edges are sampled.
                        double lat = sector.getMaxLatitude().degrees - (r / (double) (height - 1)) * sector.getDeltaLatDegrees();
                        
                        // Mercator limits: lat must be within ±85.0511 for Mapbox tiles
                        if (lat > 85.0511) {
                            // Without the clamp, tiles reaching ±90 degrees would give an infinite
                            // value from log(tan + sec) near the poles.
                            lat = 85.0511;
                        }
                        if (lat < -85.0511) {
                            lat = -85.0511;
                        }

                        // Convert Latitude to Y Mercator pixel coordinate
                        double latRad = Math.toRadians(lat);
                        // Worked example: at lat 0, log(tan 0 + 1/cos 0) = log 1 = 0, so mercY =
                        // 0.5 * 2^z; at z = 3 that is 4.0, giving tileY 4 and pixelY 0.
                        double mercY = (1 - (Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI)) / 2.0 * (1 << z);
                        int tileY = (int) Math.floor(mercY);
                        int pixelY = (int) Math.floor((mercY - tileY) * 256);

                        // Boundaries checking for tileY
                        int maxTile = (1 << z) - 1;
                        // Clamping tileY also pins pixelY to the first or last image row.
                        if (tileY < 0) {
                            tileY = 0;
                            pixelY = 0;
                        }
                        if (tileY > maxTile) {
                            tileY = maxTile;
                            pixelY = 255;
                        }

                        for (int c = 0; c < width; c++) {
                            // Column 0 is the west edge and column 255 the east edge.
                            double lon = sector.getMinLongitude().degrees + (c / (double) (width - 1)) * sector.getDeltaLonDegrees();

                            // Convert Longitude to X Mercator pixel coordinate
                            double mercX = (lon + 180.0) / 360.0 * (1 << z);
                            // Worked example: at z = 3, lon -45 gives (135 / 360) * 8 = 3.0, so
                            // tileX 3 and pixelX 0; lon 180 gives exactly 8, which wraps to 0, the
                            // westernmost column.
                            mercX = mercX % (1 << z);
                            if (mercX < 0) {
                                mercX += (1 << z);
                            }
                            int tileX = (int) Math.floor(mercX);
                            int pixelX = (int) Math.floor((mercX - tileX) * 256);

                            // Boundaries checking for tileX
                            if (tileX < 0) {
                                tileX = 0;
                            }
                            if (tileX > maxTile) {
                                tileX = maxTile;
                            }

                            // Get elevation from Mapbox tile
                            float elevation = getElevationFromMapbox(z, tileX, tileY, pixelX, pixelY);
                            // Each put advances the float view by one value, so 65536 puts fill
                            // the 262144-byte buffer row by row. An exception from
                            // getElevationFromMapbox ends the whole task before any file is
                            // written.
                            fb.put(elevation);
                        }
                    }

                    // Save as a BIL file in the WorldWind cache directory
                    File cacheFile = WorldWind.getDataFileStore().newFile(tile.getPath());
                    // Creates the missing cache folders so the FileOutputStream can open the file.
                    cacheFile.getParentFile().mkdirs();

                    try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                        byte[] bytes = new byte[bb.capacity()];
                        // The float view keeps its own position, so the byte buffer's position
                        // stays at 0. Rewinding still guarantees the copy starts at byte 0.
                        bb.rewind();
                        bb.get(bytes);
                        fos.write(bytes);
                    }

                    // Notify layer that data has changed so it can render the new tile.
                    MapboxElevationModel.this.firePropertyChange(AVKey.ELEVATION_MODEL, null, MapboxElevationModel.this);
                } catch (Exception e) {
                    // Handle error silently (keeps it out of console if no network/token)
                } finally {
                    // After a success, later requests find the written file; after a failure, this
                    // removal lets the tile be tried again.
                    MapboxElevationModel.this.downloadingTiles.remove(key);
                }
            }
        });
    }

    /**
     * Fetches and parses a Mapbox terrain-rgb tile pixel to decode elevation in meters.
     */
    private float getElevationFromMapbox(int z, int x, int y, int px, int py) {
        // Source images are identified only by zoom and tile coordinates.
        String key = z + "_" + x + "_" + y;
        float[] data = MAPBOX_CACHE.get(key);

        if (data == null) {
            // The first get runs without the lock; a second check under the map's own monitor
            // keeps two threads from both fetching one missing key. The download runs while that
            // lock is held, so fetches of uncached tiles happen one at a time across all
            // instances.
            synchronized (MAPBOX_CACHE) {
                data = MAPBOX_CACHE.get(key);
                if (data == null) {
                    data = new float[256 * 256];
                    boolean loaded = false;
                    try {
                        String urlStr = String.format("https://api.mapbox.com/v4/mapbox.terrain-rgb/%d/%d/%d.pngraw?access_token=%s",
                                z, x, y, accessToken);
                        HttpURLConnection connection = (HttpURLConnection) new URL(urlStr).openConnection();
                        connection.setRequestMethod("GET");
                        // Each request gives up after 5 seconds for the connection and 5 seconds
                        // for the read; a timeout is caught below and counts as not loaded.
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);

                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            try (InputStream is = connection.getInputStream()) {
                                BufferedImage image = ImageIO.read(is);
                                if (image != null) {
                                    // An image smaller than 256 pixels leaves its uncovered cells
                                    // at 0.0.
                                    int w = Math.min(256, image.getWidth());
                                    int h = Math.min(256, image.getHeight());
                                    for (int imgY = 0; imgY < h; imgY++) {
                                        for (int imgX = 0; imgX < w; imgX++) {
                                            int rgb = image.getRGB(imgX, imgY);
                                            int r = (rgb >> 16) & 0xFF;
                                            int g = (rgb >> 8) & 0xFF;
                                            int b = rgb & 0xFF;

                                            // Decode Mapbox RGB-to-height equation:
                                            // height = -10000.0 + ((R * 256 * 256 + G * 256 + B) * 0.1);
                                            float elev = -10000.0f + ((r * 65536 + g * 256 + b) * 0.1f);
                                            data[imgY * 256 + imgX] = elev;
                                        }
                                    }
                                    loaded = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Ignore, fails silently
                    }
                    // The exception reaches the catch in requestTile's task, so no BIL file is
                    // written and no cache entry is stored.
                    if (!loaded) {
                        // Not cached, and requestTile writes no file, so the tile is asked for again
                        throw new IllegalStateException("Mapbox terrain tile " + key + " not loaded");
                    }
                    MAPBOX_CACHE.put(key, data);
                }
            }
        }

        // Protect array boundaries
        px = Math.max(0, Math.min(255, px));
        py = Math.max(0, Math.min(255, py));

        // Cells are stored row by row, 256 per row, matching the fill loop above.
        return data[py * 256 + px];
    }
}
