/*
 * Wraps a Valhalla routing server's `/route` endpoint for Android Auto, turning two coordinates
 * into route summaries with turn-by-turn maneuvers. The public suspend functions switch to the IO
 * dispatcher and run three steps in order: build the request JSON, POST it, and parse the reply.
 * Parse and network errors are caught and logged, so callers only ever see a result or null, never
 * an exception. The service keeps no state between calls, so one instance can serve concurrent
 * requests.
 */
package org.alvavik.alvavik.auto

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Simple HTTP-based Valhalla routing service for Android Auto
 */
class ValhallaRouteService {

    /**
     * Shared constants. The timeout is applied separately to connecting and to reading, so one
     * slow request can wait for each in turn.
     */
    companion object {
        private const val TAG = "ValhallaRouteService"
        private const val VALHALLA_BASE_URL = "https://valhalla1.openstreetmap.de"
        private const val REQUEST_TIMEOUT_MS = 30000
    }

    /**
     * One route in metres and seconds. `direction` and `roadName` come only from the first
     * maneuver, and `geometry` is the leg's shape string passed through undecoded.
     */
    data class RouteResult(
        val distanceMeters: Double,
        val durationSeconds: Double,
        val direction: String,
        val roadName: String?,
        val geometry: String?, // Polyline string from Valhalla
        val maneuvers: List<Maneuver>
    ) {
        /**
         * One step of a route. Each nullable field is null when the server omitted it or sent an
         * unusable value, such as a zero exit count, a missing heading or a non-positive speed
         * limit.
         */
        data class Maneuver(
            val instruction: String,
            val type: String,
            val distanceMeters: Double,
            val durationSeconds: Double,
            val streetName: String?,
            val roundaboutExitCount: Int? = null,  // For roundabout maneuvers
            val exitNumber: String? = null,         // From sign.exit_number_elements (motorway exits)
            val bearingBefore: Double? = null,      // Bearing before maneuver
            val bearingAfter: Double? = null,       // Bearing after maneuver
            val speedLimitKph: Int? = null,         // Speed limit in km/h
            val speedLimitMph: Int? = null          // Speed limit in mph
        )
    }

    /**
     * The first trip in the reply is always `mainRoute`. `alternates` keeps the server's order
     * minus any entries that failed to parse, so it may be empty.
     */
    data class RouteResultWithAlternates(
        val mainRoute: RouteResult,
        val alternates: List<RouteResult>
    )

    /**
     * Transportation modes supported by Valhalla
     */
    enum class TransportationMode(val costingName: String, val displayName: String) {
        /**
         * `costingName` is written verbatim into the request's `costing` field, so it must match a
         * costing model the server accepts.
         */
        AUTO("auto", "Car"),
        PEDESTRIAN("pedestrian", "Walk"),
        BICYCLE("bicycle", "Bike"),
        MOTORCYCLE("motorcycle", "Motorcycle")
    }

    /**
     * Calculate route from origin to destination
     * @param originLat Starting latitude
     * @param originLng Starting longitude
     * @param destLat Destination latitude
     * @param destLng Destination longitude
     * @param mode Transportation mode (default: AUTO)
     * @return RouteResult or null if failed
     */
    suspend fun calculateRoute(
        originLat: Double,
        originLng: Double,
        destLat: Double,
        destLng: Double,
        mode: TransportationMode = TransportationMode.AUTO
    ): RouteResult? = withContext(Dispatchers.IO) {
        // Every failure ends in this catch: a network error, a non-200 status, or a bad request
        // build. The caller gets null, not an exception.
        try {
            Log.d(TAG, "Calculating route: ($originLat,$originLng) -> ($destLat,$destLng) mode=${mode.costingName}")

            val requestJson = createRouteRequest(originLat, originLng, destLat, destLng, mode)
            val response = makeRouteRequest(requestJson)

            // `parseRouteResponse` does its own catching and returns null for malformed JSON, so
            // null here means either the network step or parsing failed.
            parseRouteResponse(response)
        } catch (e: Exception) {
            Log.e(TAG, "Error calculating route", e)
            null
        }
    }

    /**
     * Calculate route with alternatives from origin to destination
     * @param originLat Starting latitude
     * @param originLng Starting longitude
     * @param destLat Destination latitude
     * @param destLng Destination longitude
     * @param mode Transportation mode (default: AUTO)
     * @param heading Current heading at the origin, if known
     * @return RouteResultWithAlternates or null if failed
     */
    suspend fun calculateRouteWithAlternates(
        originLat: Double,
        originLng: Double,
        destLat: Double,
        destLng: Double,
        mode: TransportationMode = TransportationMode.AUTO,
        heading: Double? = null
    ): RouteResultWithAlternates? = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Calculating route with alternates: ($originLat,$originLng) -> ($destLat,$destLng) mode=${mode.costingName}, heading=$heading")

            // This asks for two alternates, but the server may return fewer. The heading only
            // biases the start of the route and does not change the destination.
            val requestJson = createRouteRequest(originLat, originLng, destLat, destLng, mode, alternates = 2, heading = heading)
            val response = makeRouteRequest(requestJson)

            parseRouteResponseWithAlternates(response)
        } catch (e: Exception) {
            Log.e(TAG, "Error calculating route with alternates", e)
            null
        }
    }

    /**
     * Create Valhalla route request JSON
     */
    private fun createRouteRequest(
        originLat: Double,
        originLng: Double,
        destLat: Double,
        destLng: Double,
        mode: TransportationMode = TransportationMode.AUTO,
        alternates: Int = 0,
        heading: Double? = null
    ): String {
        // Valhalla reads locations in array order, so the origin must be put first and the
        // destination second.
        val locations = JSONArray().apply {
            put(JSONObject().apply {
                put("lat", originLat)
                put("lon", originLng)
                // Add heading if available
                if (heading != null) {
                    // The tolerance of 45 lets the server match any road whose direction is within
                    // 45 degrees of `heading` either way. For example, heading 90 accepts roads
                    // between 45 and 135.
                    put("heading", heading)
                    put("heading_tolerance", 45)
                }
            })
            put(JSONObject().apply {
                put("lat", destLat)
                put("lon", destLng)
            })
        }

        return JSONObject().apply {
            put("locations", locations)
            put("costing", mode.costingName)
            put("directions_options", JSONObject().apply {
                // Asking for kilometres is what makes the parsers multiply `length` by 1000.
                // Changing this unit without changing them would scale every distance wrongly.
                put("units", "kilometers")
                put("language", "en-US")
            })
            // The key is left out entirely when zero is requested. This is why `calculateRoute`
            // sends a plain single-route request.
            if (alternates > 0) {
                put("alternates", alternates)
            }
        }.also {
            Log.d(TAG, "Route request JSON: $it")
        }.toString()
    }

    /**
     * Make HTTP POST request to Valhalla route API
     * Sends JSON in the request body
     */
    private fun makeRouteRequest(requestBody: String): String {
        // A new connection is opened per call and closed in the finally block, so no connection
        // state carries over between requests.
        val url = URL("${System.getProperty("alvavik.valhalla.url", VALHALLA_BASE_URL)}/route")
        val connection = url.openConnection() as HttpURLConnection

        try {
            connection.apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("User-Agent", "AlvaVik-Android/1.0")
                // `doOutput` must be set before `outputStream` is touched, or the body cannot be
                // written.
                doOutput = true
                readTimeout = REQUEST_TIMEOUT_MS
                connectTimeout = REQUEST_TIMEOUT_MS
            }

            // Write JSON request body
            connection.outputStream.use { outputStream ->
                outputStream.write(requestBody.toByteArray())
                outputStream.flush()
            }

            // Reading `responseCode` finishes sending the request and blocks until the status line
            // arrives or the read timeout expires.
            val responseCode = connection.responseCode
            Log.d(TAG, "Valhalla API response code: $responseCode")

            return when (responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    connection.inputStream.bufferedReader().use { it.readText() }
                }
                else -> {
                    val errorMessage = connection.errorStream.bufferedReader().use { it.readText() }
                    // Any status other than 200, including other 2xx codes, becomes an exception
                    // carrying the server's error body. The caller catches it and turns it into
                    // null.
                    throw Exception("HTTP $responseCode: $errorMessage")
                }
            }
        } finally {
            // Runs on both the success and the throw paths, so the socket is released even when
            // the error body is read and rethrown.
            connection.disconnect()
        }
    }

    /**
     * Parse Valhalla route response JSON
     */
    private fun parseRouteResponse(response: String): RouteResult? {
        try {
            val json = JSONObject(response)
            // `getJSONObject` and `getJSONArray` throw when a key is missing. That reaches the
            // catch below, so a reply without `trip` or `legs` yields null rather than a partial
            // result.
            val trip = json.getJSONObject("trip")
            val legs = trip.getJSONArray("legs")

            if (legs.length() == 0) {
                Log.w(TAG, "No legs found in route response")
                return null
            }

            // Only the first leg is read. With exactly two locations the request produces a single
            // leg.
            val leg = legs.getJSONObject(0)
            val summary = leg.getJSONObject("summary")

            val distanceKm = summary.getDouble("length")
            val durationSeconds = summary.getDouble("time")
            // The summary length is in kilometres because of the request's units. For example,
            // 12.345 km gives 12345.0 m.
            val distanceMeters = distanceKm * 1000

            // Parse maneuvers
            val maneuversArray = leg.getJSONArray("maneuvers")
            val maneuvers = mutableListOf<RouteResult.Maneuver>()
            var firstDirection = "straight"
            var firstRoadName: String? = null

            for (i in 0 until maneuversArray.length()) {
                val maneuver = maneuversArray.getJSONObject(i)
                // `instruction` is the one required maneuver field. If it is missing, `getString`
                // throws and the whole route becomes null, while every other field falls back to a
                // default.
                val instruction = maneuver.getString("instruction")
                val type = maneuver.optString("type", "unknown")
                // For example, a maneuver length of 0.25 km gives 250.0 m. A missing length gives
                // 0.0.
                val length = maneuver.optDouble("length", 0.0) * 1000 // km to meters
                val time = maneuver.optDouble("time", 0.0)

                // Extract direction from first maneuver
                if (i == 0) {
                    // The route-level direction and road name are taken from the departure
                    // maneuver alone, not from any later turns.
                    firstDirection = extractDirection(instruction)
                    val streetNames = maneuver.optJSONArray("street_names")
                    if (streetNames != null && streetNames.length() > 0) {
                        firstRoadName = streetNames.getString(0)
                    }
                }

                // Only the first street name is kept. A missing or empty array gives null.
                val streetName = maneuver.optJSONArray("street_names")?.let {
                    if (it.length() > 0) it.getString(0) else null
                }

                // Extract additional maneuver fields
                val roundaboutExitCount = maneuver.optInt("roundabout_exit_count", 0).takeIf { it > 0 }

                // Only the first exit-number element is read. If that element has no `text`,
                // `optString` yields an empty string, not null.
                val exitNumber = maneuver.optJSONObject("sign")
                    ?.optJSONArray("exit_number_elements")
                    ?.optJSONObject(0)
                    ?.optString("text")

                // NaN is used as the fallback because 0.0 is a real heading (north). A missing
                // heading therefore becomes null instead of 0.
                val bearingBefore = maneuver.optDouble("begin_heading", Double.NaN).takeIf { !it.isNaN() }

                val bearingAfter = maneuver.optDouble("end_heading", Double.NaN).takeIf { !it.isNaN() }

                // Extract speed limit (may be a Number or a String)
                val speedLimitKph = when (val speedLimitRaw = maneuver.opt("speed_limit")) {
                    is Number -> speedLimitRaw.toInt().takeIf { it > 0 }
                    is String -> speedLimitRaw.toIntOrNull()?.takeIf { it > 0 }
                    else -> null
                }
                // The mph value is derived from km/h and truncated, not rounded. For example, 100
                // km/h × 0.621371 = 62.1371, giving 62 mph, and 50 km/h gives 31.
                val speedLimitMph = speedLimitKph?.let { (it * 0.621371).toInt() }

                maneuvers.add(
                    RouteResult.Maneuver(
                        instruction = instruction,
                        type = type,
                        distanceMeters = length,
                        durationSeconds = time,
                        streetName = streetName,
                        roundaboutExitCount = roundaboutExitCount,
                        exitNumber = exitNumber,
                        bearingBefore = bearingBefore,
                        bearingAfter = bearingAfter,
                        speedLimitKph = speedLimitKph,
                        speedLimitMph = speedLimitMph
                    )
                )
            }

            // Extract main route geometry (shape string)
            val shape = leg.optString("shape", null)

            Log.d(TAG, "Main route geometry: ${shape?.let { "${it.length} chars" } ?: "NULL"}")

            return RouteResult(
                distanceMeters = distanceMeters,
                durationSeconds = durationSeconds,
                direction = firstDirection,
                roadName = firstRoadName,
                geometry = shape,
                maneuvers = maneuvers
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing route response", e)
            return null
        }
    }

    /**
     * Parse Valhalla route response with alternates
     */
    private fun parseRouteResponseWithAlternates(response: String): RouteResultWithAlternates? {
        try {
            // The reply text is parsed here only to reach the top-level `alternates` array. The
            // main route is parsed a second time, from the same string, by `parseRouteResponse`.
            val json = JSONObject(response)

            // Parse main route
            val mainRoute = parseRouteResponse(response) ?: return null

            // Parse alternates
            val alternates = mutableListOf<RouteResult>()
            // Each alternate is a full reply object with its own `trip`. A reply with no
            // `alternates` key gives an empty list.
            val alternatesArray = json.optJSONArray("alternates")

            if (alternatesArray != null) {
                for (i in 0 until alternatesArray.length()) {
                    // The try is per alternate, so one malformed entry is logged and skipped while
                    // the rest are still collected. An alternate with no legs throws at
                    // `getJSONObject(0)` and is skipped here.
                    try {
                        val alt = alternatesArray.getJSONObject(i)
                        val trip = alt.getJSONObject("trip")
                        val legs = trip.getJSONArray("legs")
                        val leg = legs.getJSONObject(0)
                        val summary = leg.getJSONObject("summary")

                        val distanceKm = summary.getDouble("length")
                        val durationSeconds = summary.getDouble("time")
                        val geometry = leg.optString("shape", null)

                        // Parse complete maneuvers for alternate
                        val maneuversArray = leg.getJSONArray("maneuvers")
                        val maneuvers = mutableListOf<RouteResult.Maneuver>()
                        var altFirstDirection = "straight"
                        var altFirstRoadName: String? = null

                        // This loop mirrors the main-route maneuver parsing field for field. Any
                        // change to how a maneuver is read has to be made in both places to keep
                        // the routes consistent.
                        for (j in 0 until maneuversArray.length()) {
                            val maneuver = maneuversArray.getJSONObject(j)
                            val instruction = maneuver.getString("instruction")
                            val type = maneuver.optString("type", "unknown")
                            val length = maneuver.optDouble("length", 0.0) * 1000
                            val time = maneuver.optDouble("time", 0.0)

                            if (j == 0) {
                                altFirstDirection = extractDirection(instruction)
                                val streetNames = maneuver.optJSONArray("street_names")
                                if (streetNames != null && streetNames.length() > 0) {
                                    altFirstRoadName = streetNames.getString(0)
                                }
                            }

                            val streetName = maneuver.optJSONArray("street_names")?.let {
                                if (it.length() > 0) it.getString(0) else null
                            }

                            // Extract additional maneuver fields
                            val roundaboutExitCount = maneuver.optInt("roundabout_exit_count", 0).takeIf { it > 0 }

                            val exitNumber = maneuver.optJSONObject("sign")
                                ?.optJSONArray("exit_number_elements")
                                ?.optJSONObject(0)
                                ?.optString("text")

                            val bearingBefore = maneuver.optDouble("begin_heading", Double.NaN).takeIf { !it.isNaN() }

                            val bearingAfter = maneuver.optDouble("end_heading", Double.NaN).takeIf { !it.isNaN() }

                            // Extract speed limit (may be a Number or a String)
                            val speedLimitKph = when (val speedLimitRaw = maneuver.opt("speed_limit")) {
                                is Number -> speedLimitRaw.toInt().takeIf { it > 0 }
                                is String -> speedLimitRaw.toIntOrNull()?.takeIf { it > 0 }
                                else -> null
                            }
                            val speedLimitMph = speedLimitKph?.let { (it * 0.621371).toInt() }

                            maneuvers.add(
                                RouteResult.Maneuver(
                                    instruction = instruction,
                                    type = type,
                                    distanceMeters = length,
                                    durationSeconds = time,
                                    streetName = streetName,
                                    roundaboutExitCount = roundaboutExitCount,
                                    exitNumber = exitNumber,
                                    bearingBefore = bearingBefore,
                                    bearingAfter = bearingAfter,
                                    speedLimitKph = speedLimitKph,
                                    speedLimitMph = speedLimitMph
                                )
                            )
                        }

                        alternates.add(
                            RouteResult(
                                distanceMeters = distanceKm * 1000,
                                durationSeconds = durationSeconds,
                                direction = altFirstDirection,
                                roadName = altFirstRoadName,
                                geometry = geometry,
                                maneuvers = maneuvers
                            )
                        )

                        // `i` is the position in the server's array. After a skipped entry it no
                        // longer matches the index in `alternates`.
                        Log.d(TAG, "Parsed alternate route $i: ${distanceKm}km, ${durationSeconds}s")
                    } catch (e: Exception) {
                        Log.w(TAG, "Error parsing alternate route $i", e)
                    }
                }
            }

            Log.d(TAG, "Parsed ${alternates.size} alternate routes")
            return RouteResultWithAlternates(mainRoute, alternates)
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing route response with alternates", e)
            return null
        }
    }

    /**
     * Extract simple direction from Valhalla instruction
     */
    private fun extractDirection(instruction: String): String {
        // Matching works on lowercase substrings of the English instruction text, which depends on
        // the request's `en-US` language.
        val lower = instruction.lowercase()
        return when {
            // The check order decides ties. "Turn right, then keep left" contains both words and
            // returns "left", because "left" is tested first.
            lower.contains("left") -> "left"
            lower.contains("right") -> "right"
            lower.contains("straight") -> "straight"
            // "continue" is returned only when no earlier word matched. Any instruction without
            // one of these words falls back to "straight".
            lower.contains("continue") -> "continue"
            else -> "straight"
        }
    }
}
