/*
 * A stand-in for the Valhalla routing server (VALHALLA_BASE_URL in ValhallaRouteService) in this
 * project's build, because that server can't be reached here. It is a small HTTP server on
 * loopback (127.0.0.1, a free port) that answers POST /route the way ValhallaRouteService reads
 * the reply, computed from the request:
 * - "locations" are visited in order, one leg per consecutive pair; each leg is an L-shaped path,
 *   first along the meridian (changing latitude) then along the parallel (changing longitude),
 *   with points interpolated about every 25 m;
 * - "costing" picks a speed per mode (auto, motorcycle, bicycle, pedestrian); motor roads carry a
 *   speed_limit, the others none;
 * - "directions_options.units" ("kilometers" by default, or "miles") is the unit of every length;
 * - "alternates": n adds up to n other whole replies: the L the other way round (longitude first)
 *   and a Z path (half the latitude, all the longitude, the rest of the latitude), each only when
 *   it differs from the routes before it;
 * - a "heading" on the first location (with "heading_tolerance", 60 by default) makes the first
 *   route whose departure heading lies within the tolerance the main one.
 * Each leg has a summary (length, time), maneuvers (start, a turn per corner, destination; with
 * instruction, type, length, time, street_names, begin_heading = heading before the maneuver point,
 * end_heading = heading after it, speed_limit where known) and the shape as a precision-6 encoded
 * polyline. Requests it can't route (bad JSON, fewer than two or invalid locations, unknown
 * costing, a path longer than the costing's limit) get HTTP 400 with a JSON error body; other
 * paths 404, other methods 405.
 * Point ValhallaRouteService at it with System.setProperty("alvavik.valhalla.url", server.getBaseUrl()).
 */
package org.alvavik.alvavik.stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RoutingServer extends LoopbackServer {

    /** Earth radius in metres, as the app's own distance code uses. */
    public static final double EARTH_RADIUS_M = 6371000.0;
    /** Spacing of interpolated shape points, in metres. */
    public static final double POINT_SPACING_M = 25.0;
    /** At most this many shape points per straight segment. */
    private static final int MAX_POINTS_PER_SEGMENT = 400;
    private static final double METRES_PER_MILE = 1609.344;

    private static final int LAT_FIRST = 0;
    private static final int LON_FIRST = 1;
    private static final int Z_PATH = 2;

    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /** The bodies of the POST /route requests received so far, oldest first. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Travel speed in km/h for a costing, or -1 when the costing is unknown. */
    public static double speedKph(String costing) {
        switch (costing) {
            case "auto": return 50.0;
            case "motorcycle": return 50.0;
            case "bicycle": return 18.0;
            case "pedestrian": return 5.0;
            default: return -1;
        }
    }

    /** The speed limit (km/h) the server knows for roads used by a costing, or null. */
    public static Integer speedLimitKph(String costing) {
        return ("auto".equals(costing) || "motorcycle".equals(costing)) ? 50 : null;
    }

    /** Longest path (metres) a costing may route, beyond which the request fails. */
    public static double maxDistanceMeters(String costing) {
        switch (costing) {
            case "pedestrian": return 250000.0;
            case "bicycle": return 500000.0;
            default: return 5000000.0;
        }
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!"/route".equals(path)) {
                sendError(exchange, 404, 106, "Try any of: '/route'");
                return;
            }
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                sendError(exchange, 405, 101, "Try a POST request instead");
                return;
            }
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            requests.add(body);
            JSONObject reply;
            try {
                reply = route(new JSONObject(body));
            } catch (RouteException e) {
                sendError(exchange, 400, e.code, e.getMessage());
                return;
            } catch (JSONException e) {
                sendError(exchange, 400, 100, "Failed to parse json request");
                return;
            }
            send(exchange, 200, reply.toString());
        } finally {
            exchange.close();
        }
    }

    private static void sendError(HttpExchange exchange, int status, int code, String message) throws IOException {
        JSONObject error = new JSONObject();
        try {
            error.put("error_code", code);
            error.put("error", message);
            error.put("status_code", status);
            error.put("status", status == 400 ? "Bad Request" : status == 404 ? "Not Found" : "Method Not Allowed");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, status, error.toString());
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A request the server can't route; code is Valhalla-like error_code. */
    private static final class RouteException extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        RouteException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Computes the whole reply (main trip plus asked-for alternates) from a request. */
    private static JSONObject route(JSONObject request) throws JSONException, RouteException {
        JSONArray locs = request.optJSONArray("locations");
        if (locs == null || locs.length() < 2) {
            throw new RouteException(120, "Insufficient number of locations provided");
        }
        List<double[]> locations = new ArrayList<>();
        for (int i = 0; i < locs.length(); i++) {
            JSONObject loc = locs.getJSONObject(i);
            double lat = loc.optDouble("lat", Double.NaN);
            double lon = loc.optDouble("lon", Double.NaN);
            if (Double.isNaN(lat) || Double.isNaN(lon) || lat < -90 || lat > 90 || lon < -180 || lon > 180) {
                throw new RouteException(171, "Invalid location at index " + i);
            }
            locations.add(new double[] {lat, lon});
        }

        String costing = request.optString("costing", "");
        double speed = speedKph(costing);
        if (speed <= 0) {
            throw new RouteException(125, "No costing method found for '" + costing + "'");
        }

        JSONObject options = request.optJSONObject("directions_options");
        String units = options != null ? options.optString("units", "kilometers") : "kilometers";
        boolean miles = "miles".equals(units) || "mi".equals(units);
        double metresPerUnit = miles ? METRES_PER_MILE : 1000.0;
        String language = options != null ? options.optString("language", "en-US") : "en-US";

        int alternates = Math.max(0, request.optInt("alternates", 0));

        JSONObject origin = locs.getJSONObject(0);
        double heading = origin.optDouble("heading", Double.NaN);
        double tolerance = origin.optDouble("heading_tolerance", 60.0);

        // The candidate routes in preference order, without repeats of the same path.
        List<List<List<double[]>>> candidates = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (int variant : new int[] {LAT_FIRST, LON_FIRST, Z_PATH}) {
            List<List<double[]>> legs = new ArrayList<>();
            for (int i = 0; i + 1 < locations.size(); i++) {
                legs.add(corners(locations.get(i), locations.get(i + 1), variant));
            }
            String key = pathKey(legs);
            if (seen.contains(key)) continue;
            seen.add(key);
            candidates.add(legs);
        }

        if (!Double.isNaN(heading)) {
            for (int i = 0; i < candidates.size(); i++) {
                double departure = departureHeading(candidates.get(i));
                if (!Double.isNaN(departure) && angleBetween(departure, heading) <= tolerance) {
                    candidates.add(0, candidates.remove(i));
                    break;
                }
            }
        }

        double totalMetres = pathLength(candidates.get(0));
        if (totalMetres > maxDistanceMeters(costing)) {
            throw new RouteException(154, "Path distance exceeds the max distance limit");
        }

        JSONObject reply = trip(candidates.get(0), locations, costing, speed, metresPerUnit, units, language);
        if (alternates > 0 && candidates.size() > 1) {
            JSONArray alts = new JSONArray();
            for (int i = 1; i < candidates.size() && alts.length() < alternates; i++) {
                alts.put(trip(candidates.get(i), locations, costing, speed, metresPerUnit, units, language));
            }
            reply.put("alternates", alts);
        }
        return reply;
    }

    /** The corner points of one leg (start, corners, end), with repeated points dropped. */
    private static List<double[]> corners(double[] from, double[] to, int variant) {
        List<double[]> pts = new ArrayList<>();
        pts.add(from);
        if (variant == LAT_FIRST) {
            pts.add(new double[] {to[0], from[1]});
        } else if (variant == LON_FIRST) {
            pts.add(new double[] {from[0], to[1]});
        } else {
            double midLat = (from[0] + to[0]) / 2.0;
            pts.add(new double[] {midLat, from[1]});
            pts.add(new double[] {midLat, to[1]});
        }
        pts.add(to);
        List<double[]> out = new ArrayList<>();
        for (double[] p : pts) {
            if (out.isEmpty() || !samePoint(out.get(out.size() - 1), p)) out.add(p);
        }
        if (out.size() == 1) out.add(to); // start and end coincide: a zero-length leg
        return out;
    }

    private static boolean samePoint(double[] a, double[] b) {
        return Math.round(a[0] * 1e6) == Math.round(b[0] * 1e6) && Math.round(a[1] * 1e6) == Math.round(b[1] * 1e6);
    }

    private static String pathKey(List<List<double[]>> legs) {
        StringBuilder sb = new StringBuilder();
        for (List<double[]> leg : legs) {
            sb.append(encodePolyline(leg, 6)).append('|');
        }
        return sb.toString();
    }

    /** Heading (0 north, 90 east) of a straight segment along a meridian or a parallel; NaN if empty. */
    private static double segmentHeading(double[] a, double[] b) {
        long dLat = Math.round(b[0] * 1e6) - Math.round(a[0] * 1e6);
        long dLon = Math.round(b[1] * 1e6) - Math.round(a[1] * 1e6);
        if (dLat > 0) return 0.0;
        if (dLat < 0) return 180.0;
        if (dLon > 0) return 90.0;
        if (dLon < 0) return 270.0;
        return Double.NaN;
    }

    private static double departureHeading(List<List<double[]>> legs) {
        for (List<double[]> leg : legs) {
            for (int i = 0; i + 1 < leg.size(); i++) {
                double h = segmentHeading(leg.get(i), leg.get(i + 1));
                if (!Double.isNaN(h)) return h;
            }
        }
        return Double.NaN;
    }

    /** Smallest angle in degrees between two headings, 0 to 180. */
    private static double angleBetween(double a, double b) {
        double d = Math.abs(((a - b) % 360.0 + 360.0) % 360.0);
        return d > 180.0 ? 360.0 - d : d;
    }

    private static double pathLength(List<List<double[]>> legs) {
        double total = 0.0;
        for (List<double[]> leg : legs) {
            for (int i = 0; i + 1 < leg.size(); i++) {
                total += segmentLength(interpolate(leg.get(i), leg.get(i + 1)));
            }
        }
        return total;
    }

    /** The points of a straight segment from a to b, both ends included. */
    private static List<double[]> interpolate(double[] a, double[] b) {
        double direct = haversine(a, b);
        int steps = (int) Math.max(1, Math.min(MAX_POINTS_PER_SEGMENT, Math.ceil(direct / POINT_SPACING_M)));
        List<double[]> pts = new ArrayList<>();
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            // Rounded to the precision the polyline carries, so lengths match the decoded shape.
            double lat = Math.round((a[0] + (b[0] - a[0]) * t) * 1e6) / 1e6;
            double lon = Math.round((a[1] + (b[1] - a[1]) * t) * 1e6) / 1e6;
            pts.add(new double[] {lat, lon});
        }
        return pts;
    }

    private static double segmentLength(List<double[]> pts) {
        double total = 0.0;
        for (int i = 0; i + 1 < pts.size(); i++) total += haversine(pts.get(i), pts.get(i + 1));
        return total;
    }

    /** Great-circle distance in metres between two lat/lon points. */
    public static double haversine(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h)) * EARTH_RADIUS_M;
    }

    /** Name of the road a segment runs on: meridian roads by longitude, parallel streets by latitude. */
    private static String streetName(double[] a, double[] b) {
        if (Math.round(a[1] * 1e6) == Math.round(b[1] * 1e6)) {
            return String.format(Locale.US, "Meridian Road %.4f", a[1]);
        }
        return String.format(Locale.US, "Parallel Street %.4f", a[0]);
    }

    private static String compass(double heading) {
        if (heading == 0.0) return "north";
        if (heading == 90.0) return "east";
        if (heading == 180.0) return "south";
        return "west";
    }

    private static double round3(double v) {
        return Math.round(v * 1000.0) / 1000.0;
    }

    /** One whole reply ({"trip": …}) for a route given as corner points per leg. */
    private static JSONObject trip(List<List<double[]>> legs, List<double[]> locations, String costing,
                                   double speedKph, double metresPerUnit, String units, String language)
            throws JSONException {
        double metresPerSecond = speedKph / 3.6;
        Integer limit = speedLimitKph(costing);
        JSONArray legsJson = new JSONArray();
        double tripMetres = 0.0;
        double tripSeconds = 0.0;

        for (List<double[]> corners : legs) {
            List<double[]> shape = new ArrayList<>();
            List<Integer> cornerIndex = new ArrayList<>();
            List<Double> segmentMetres = new ArrayList<>();
            shape.add(corners.get(0));
            cornerIndex.add(0);
            for (int i = 0; i + 1 < corners.size(); i++) {
                List<double[]> pts = interpolate(corners.get(i), corners.get(i + 1));
                segmentMetres.add(segmentLength(pts));
                shape.addAll(pts.subList(1, pts.size()));
                cornerIndex.add(shape.size() - 1);
            }

            JSONArray maneuvers = new JSONArray();
            double previousHeading = Double.NaN;
            double legMetres = 0.0;
            for (int i = 0; i + 1 < corners.size(); i++) {
                double[] a = corners.get(i);
                double[] b = corners.get(i + 1);
                double heading = segmentHeading(a, b);
                double metres = segmentMetres.get(i);
                String street = Double.isNaN(heading) ? null : streetName(a, b);
                JSONObject m = new JSONObject();
                if (i == 0) {
                    m.put("type", "start");
                    m.put("instruction", street == null ? "Depart." : "Drive " + compass(heading) + " on " + street + ".");
                    if (!Double.isNaN(heading)) {
                        m.put("begin_heading", heading);
                        m.put("end_heading", heading);
                    }
                } else {
                    double turn = ((heading - previousHeading) % 360.0 + 360.0) % 360.0;
                    String type = turn == 90.0 ? "right" : turn == 270.0 ? "left" : turn == 180.0 ? "uturn" : "continue";
                    String verb = turn == 90.0 ? "Turn right onto " : turn == 270.0 ? "Turn left onto "
                            : turn == 180.0 ? "Make a U-turn onto " : "Continue on ";
                    m.put("type", type);
                    m.put("instruction", verb + street + ".");
                    m.put("begin_heading", previousHeading);
                    m.put("end_heading", heading);
                }
                if (street != null) m.put("street_names", new JSONArray().put(street));
                m.put("length", round3(metres / metresPerUnit));
                m.put("time", round3(metres / metresPerSecond));
                if (limit != null && street != null) m.put("speed_limit", limit.intValue());
                m.put("begin_shape_index", cornerIndex.get(i));
                m.put("end_shape_index", cornerIndex.get(i + 1));
                maneuvers.put(m);
                legMetres += metres;
                if (!Double.isNaN(heading)) previousHeading = heading;
            }
            JSONObject arrive = new JSONObject();
            arrive.put("type", "destination");
            arrive.put("instruction", "You have arrived at your destination.");
            if (!Double.isNaN(previousHeading)) arrive.put("begin_heading", previousHeading);
            arrive.put("length", 0.0);
            arrive.put("time", 0.0);
            arrive.put("begin_shape_index", shape.size() - 1);
            arrive.put("end_shape_index", shape.size() - 1);
            maneuvers.put(arrive);

            double legSeconds = legMetres / metresPerSecond;
            JSONObject summary = new JSONObject();
            summary.put("length", round3(legMetres / metresPerUnit));
            summary.put("time", round3(legSeconds));
            JSONObject leg = new JSONObject();
            leg.put("maneuvers", maneuvers);
            leg.put("summary", summary);
            leg.put("shape", encodePolyline(shape, 6));
            legsJson.put(leg);
            tripMetres += legMetres;
            tripSeconds += legSeconds;
        }

        JSONArray locs = new JSONArray();
        for (int i = 0; i < locations.size(); i++) {
            locs.put(new JSONObject()
                    .put("type", "break")
                    .put("lat", locations.get(i)[0])
                    .put("lon", locations.get(i)[1])
                    .put("original_index", i));
        }
        JSONObject summary = new JSONObject();
        summary.put("length", round3(tripMetres / metresPerUnit));
        summary.put("time", round3(tripSeconds));
        JSONObject trip = new JSONObject();
        trip.put("locations", locs);
        trip.put("legs", legsJson);
        trip.put("summary", summary);
        trip.put("status_message", "Found route between points");
        trip.put("status", 0);
        trip.put("units", units);
        trip.put("language", language);
        return new JSONObject().put("trip", trip);
    }

    /** Encodes lat/lon points as an encoded polyline with the given precision (6 for Valhalla). */
    public static String encodePolyline(List<double[]> points, int precision) {
        double factor = Math.pow(10, precision);
        StringBuilder sb = new StringBuilder();
        long lastLat = 0;
        long lastLon = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * factor);
            long lon = Math.round(p[1] * factor);
            encodeValue(lat - lastLat, sb);
            encodeValue(lon - lastLon, sb);
            lastLat = lat;
            lastLon = lon;
        }
        return sb.toString();
    }

    private static void encodeValue(long value, StringBuilder sb) {
        long v = value < 0 ? ~(value << 1) : (value << 1);
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}
