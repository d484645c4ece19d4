/*
 * A stand-in for the OpenStreetMap raster tile server (TILE_URL in CarMapContainerSimple) in this
 * project's build, because that server can't be reached here. It is a plain HTTP server on
 * loopback (127.0.0.1, a free port) that answers GET /{z}/{x}/{y}.png with a 256x256 PNG filled
 * with one colour that shows which tile it is (see colorOf), and 404 for a tile outside the zoom's
 * range (x or y outside 0 .. 2^z - 1, or z outside 0 .. MAX_ZOOM) or any other path; other methods
 * get 405. It records which tiles were asked for, and can hold each reply back for a while.
 * Point CarMapContainerSimple at it with System.setProperty("alvavik.tile.url", server.getUrlTemplate()).
 */
package org.alvavik.alvavik.stubs;

import com.sun.net.httpserver.HttpExchange;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class TileServer extends LoopbackServer {

    /** Edge length of every tile in pixels. */
    public static final int TILE_SIZE = 256;
    /** Highest zoom served, as on tile.openstreetmap.org. */
    public static final int MAX_ZOOM = 19;

    private static final Pattern TILE_PATH = Pattern.compile("^/(-?\\d+)/(-?\\d+)/(-?\\d+)\\.png$");

    private volatile long responseDelayMillis = 0;
    private final List<String> requestedTiles = Collections.synchronizedList(new ArrayList<>());

    /** The URL template in TILE_URL's form: zoom, x, y as %d. */
    public String getUrlTemplate() {
        return getBaseUrl() + "/%d/%d/%d.png";
    }

    /** Every tile path asked for so far ("z/x/y"), oldest first, including ones answered 404. */
    public List<String> getRequestedTiles() {
        synchronized (requestedTiles) {
            return new ArrayList<>(requestedTiles);
        }
    }

    /** How long each reply is held back before answering (0 answers at once). */
    public long getResponseDelayMillis() {
        return responseDelayMillis;
    }

    /** Holds each reply back this long before answering (0 answers at once). */
    public void setResponseDelayMillis(long millis) {
        responseDelayMillis = millis;
    }

    /**
     * The fill colour (ARGB, opaque) of tile z/x/y: red from x, green from y, blue from z, so
     * neighbouring tiles and different zooms differ.
     */
    public static int colorOf(int z, int x, int y) {
        int r = x & 0xff;
        int g = y & 0xff;
        int b = (z * 13) & 0xff;
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    /** True when z/x/y names a tile that exists at its zoom. */
    public static boolean inRange(int z, int x, int y) {
        if (z < 0 || z > MAX_ZOOM) return false;
        int n = 1 << z;
        return x >= 0 && x < n && y >= 0 && y < n;
    }

    /** The PNG bytes of tile z/x/y. */
    public static byte[] tilePng(int z, int x, int y) throws IOException {
        BufferedImage image = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_RGB);
        int rgb = colorOf(z, x, y);
        for (int py = 0; py < TILE_SIZE; py++) {
            for (int px = 0; px < TILE_SIZE; px++) {
                image.setRGB(px, py, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher m = TILE_PATH.matcher(path);
            if (m.matches()) requestedTiles.add(m.group(1) + "/" + m.group(2) + "/" + m.group(3));
            if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                sendText(exchange, 405, "Method Not Allowed");
                return;
            }
            long delay = responseDelayMillis;
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            int z;
            int x;
            int y;
            try {
                if (!m.matches()) throw new NumberFormatException(path);
                z = Integer.parseInt(m.group(1));
                x = Integer.parseInt(m.group(2));
                y = Integer.parseInt(m.group(3));
            } catch (NumberFormatException e) {
                sendText(exchange, 404, "Not Found");
                return;
            }
            if (!inRange(z, x, y)) {
                sendText(exchange, 404, "Tile " + z + "/" + x + "/" + y + " is outside zoom " + z + "'s range");
                return;
            }
            byte[] png = tilePng(z, x, y);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        } finally {
            exchange.close();
        }
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
