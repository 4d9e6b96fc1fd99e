// Stand-in for Mapbox's servers, which cannot be reached here: a loopback HTTP server
// answering the two URL forms the plug-in builds, with tiles computed from the request.
// start() also routes https URLs of api.mapbox.com to it.
package com.belteza.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class MapboxStandIn {

    public static final String HOST = "api.mapbox.com";

    private static final Pattern STYLE_TILE = Pattern.compile("/styles/v1/([^/]+/[^/]+)/tiles/512/(\\d+)/(\\d+)/(\\d+)@2x");
    private static final Pattern TERRAIN_TILE = Pattern.compile("/v4/mapbox\\.terrain-rgb/(\\d+)/(\\d+)/(\\d+)\\.pngraw");

    private static int port;

    // Starts the server once per program and routes https://api.mapbox.com to it.
    public static synchronized int start() throws IOException {
        if (port == 0) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", MapboxStandIn::handle);
            server.start();
            port = server.getAddress().getPort();
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!HOST.equals(url.getHost())) {
                        throw new IOException("no network here but the Mapbox stand-in: " + url.getHost());
                    }
                    return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, url.getFile()).openConnection();
                }
            } : null);
        }
        return port;
    }

    // The height in metres that the terrain tiles encode at a place.
    public static double height(double lat, double lon) {
        return 50 * lat + 20 * lon;
    }

    // The background colour of a style tile, different for each style and tile.
    public static Color color(String style, int z, int x, int y) {
        return new Color((style + "/" + z + "/" + x + "/" + y).hashCode() & 0xFFFFFF);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String path = exchange.getRequestURI().getPath();
        Matcher style = STYLE_TILE.matcher(path);
        Matcher terrain = TERRAIN_TILE.matcher(path);
        // Any non-empty token passes here, while Mapbox refuses tokens it does not know.
        if (query == null || !query.matches("(.*&)?access_token=[^&]+.*")) {
            reply(exchange, 401, "text/plain", "Not Authorized - No Token".getBytes());
        } else if (style.matches()) {
            String format = style.group(1).contains("satellite") ? "jpeg" : "png";
            reply(exchange, 200, "image/" + format, encode(styleTile(style.group(1),
                    Integer.parseInt(style.group(2)), Integer.parseInt(style.group(3)), Integer.parseInt(style.group(4))), format));
        } else if (terrain.matches()) {
            reply(exchange, 200, "image/png", encode(terrainTile(Integer.parseInt(terrain.group(1)),
                    Integer.parseInt(terrain.group(2)), Integer.parseInt(terrain.group(3))), "png"));
        } else {
            reply(exchange, 404, "text/plain", "Not Found".getBytes());
        }
    }

    // A 512 pixel tile in the style's colour for this tile, with its border and its style and z/x/y written on it.
    private static BufferedImage styleTile(String style, int z, int x, int y) {
        BufferedImage image = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color(style, z, x, y));
        g.fillRect(0, 0, 512, 512);
        g.setColor(Color.WHITE);
        g.drawRect(0, 0, 511, 511);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
        g.drawString(style.substring(style.indexOf('/') + 1), 40, 230);
        g.drawString(z + "/" + x + "/" + y, 40, 290);
        g.dispose();
        return image;
    }

    // A 256 pixel terrain-rgb tile: height = -10000 + (R * 65536 + G * 256 + B) * 0.1 at each pixel's centre.
    private static BufferedImage terrainTile(int z, int x, int y) {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        double n = 1 << z;
        for (int py = 0; py < 256; py++) {
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + (py + 0.5) / 256) / n))));
            for (int px = 0; px < 256; px++) {
                double lon = (x + (px + 0.5) / 256) / n * 360 - 180;
                image.setRGB(px, py, (int) Math.round((height(lat, lon) + 10000) * 10));
            }
        }
        return image;
    }

    private static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, format, bytes);
        return bytes.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
