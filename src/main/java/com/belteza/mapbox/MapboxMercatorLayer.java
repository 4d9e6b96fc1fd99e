package com.belteza.mapbox;

import com.belteza.api.Api;
import com.belteza.api.ui.InfoPanel;

import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.avlist.AVKey;
import gov.nasa.worldwind.avlist.AVList;
import gov.nasa.worldwind.avlist.AVListImpl;
import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.layers.mercator.BasicMercatorTiledImageLayer;
import gov.nasa.worldwind.layers.mercator.MercatorSector;
import gov.nasa.worldwind.layers.mercator.MercatorTextureTile;
import gov.nasa.worldwind.retrieve.HTTPRetriever;
import gov.nasa.worldwind.retrieve.RetrievalPostProcessor;
import gov.nasa.worldwind.util.LevelSet;
import gov.nasa.worldwind.util.Logging;
import gov.nasa.worldwind.util.Tile;
import gov.nasa.worldwind.util.TileUrlBuilder;

import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/**
 * Mercator tiled image layer showing high-resolution, stylized
 * Mapbox tiles (satellite, streets, etc.).
 */
public class MapboxMercatorLayer extends BasicMercatorTiledImageLayer {

    public static final AtomicInteger ACTIVE_TILE_LOADS = new AtomicInteger(0);
    // Style IDs for toggling
    public static final String STYLE_SATELLITE = "mapbox/satellite-v9";
    public static final String STYLE_STREETS = "mapbox/streets-v12";
    public static final String STYLE_SATELLITE_STREETS = "mapbox/satellite-streets-v12";

    /**
     * imageFormat is used as the file suffix of cached tiles.
     */
    public MapboxMercatorLayer(String styleId, String layerName, String imageFormat) {
        super(makeLevelSet(styleId, imageFormat));
        this.setName(layerName);
        this.setUseMipMaps(true);
    }

    private static LevelSet makeLevelSet(String styleId, String formatSuffix) {
        AVList params = new AVListImpl();

        // Dedicated cache name based on style ID to prevent collisions
        String cacheName = "Earth/Mapbox_High/" + styleId.replace("/", "_");

        params.setValue(AVKey.DATA_CACHE_NAME, cacheName);
        params.setValue(AVKey.DATASET_NAME, cacheName);
        params.setValue(AVKey.TILE_WIDTH, 256);
        params.setValue(AVKey.TILE_HEIGHT, 256);
        params.setValue(AVKey.FORMAT_SUFFIX, formatSuffix);
        params.setValue(AVKey.NUM_LEVELS, 19); // Correspond to Mapbox zoom levels 3 to 21
        params.setValue(AVKey.NUM_EMPTY_LEVELS, 0);
        params.setValue(AVKey.DETAIL_HINT, 2.0);

        // Mercator Earth sector limits
        params.setValue(AVKey.SECTOR, new MercatorSector(-1.0, 1.0, Angle.NEG180, Angle.POS180));
        // 360/45 = 8 columns and 180/22.5 = 8 rows, matching the 2^3 = 8 tiles per side of Mapbox
        // zoom 3.
        params.setValue(AVKey.LEVEL_ZERO_TILE_DELTA, new LatLon(Angle.fromDegrees(22.5), Angle.fromDegrees(45.0)));

        // Attach dynamic URL builder
        params.setValue(AVKey.TILE_URL_BUILDER, new MapboxUrlBuilder(styleId));

        return new LevelSet(params);
    }

    /**
     * Custom URL builder for Mapbox Static tiles.
     * Formats requests according to Mapbox styles-v1 endpoint:
     * https://api.mapbox.com/styles/v1/{style_id}/tiles/{tileSize}/{z}/{x}/{y}{retina?}
     */
    private static class MapboxUrlBuilder implements TileUrlBuilder {
        /**
         * Read once when the class is initialized and shared by every style's builder.
         */
        private static final String accessToken = Api.getMapBoxToken();
        private final String styleId;

        public MapboxUrlBuilder(String styleId) {
            this.styleId = styleId;
        }

        @Override
        public URL getURL(Tile tile, String imageFormat) throws MalformedURLException {
            // Mapbox zoom levels run from 3 to 21.
            // In WorldWind, tile level number 0 maps to Mapbox zoom 3.
            int z = tile.getLevelNumber() + 3;
            int x = tile.getColumn();

            // WorldWind row 0 is at the South West (bottom), whereas Mapbox Tile Y=0 is at top (North West).
            // Conversion: MapboxY = (2^z - 1) - WorldWindRow
            int y = ((1 << z) - 1) - tile.getRow();

            // Use @2x for retina display resolution and 512px tiles for greater pixel density
            String urlString = String.format(
                    "https://api.mapbox.com/styles/v1/%s/tiles/512/%d/%d/%d@2x?access_token=%s",
                    styleId, z, x, y, accessToken);
            return new URL(urlString);
        }
    }

    @Override
    protected void forceTextureLoad(MercatorTextureTile tile) {
        // The flag is cleared in finally even if loading throws.
        InfoPanel.getInstance().setDataCaching(this, true);
        try {
            super.forceTextureLoad(tile);
        } finally {
            InfoPanel.getInstance().setDataCaching(this, false);
        }
    }

    @Override
    protected void downloadTexture(MercatorTextureTile tile) {
        InfoPanel.getInstance().setDataCaching(this, true);
        try {
            URL url = tile.getResourceURL();
            if ("https".equalsIgnoreCase(url.getProtocol())) {
                // The base class retrieves only http URLs, and its post-processor is a private class.
                Constructor<?> postProcessor = Class.forName(BasicMercatorTiledImageLayer.class.getName() + "$DownloadPostProcessor")
                        .getDeclaredConstructor(MercatorTextureTile.class, BasicMercatorTiledImageLayer.class);
                postProcessor.setAccessible(true);
                WorldWind.getRetrievalService().runRetriever(
                        new HTTPRetriever(url, (RetrievalPostProcessor) postProcessor.newInstance(tile, this)), tile.getPriority());
            } else {
                super.downloadTexture(tile);
            }
        } catch (Exception e) {
            Logging.logger().log(Level.SEVERE, "Cannot download " + tile, e);
        }
        // Reached after both paths because every Exception is caught; retrieval runs
        // asynchronously, so the flag clears once the request is queued.
        InfoPanel.getInstance().setDataCaching(this, false);
    }
}
