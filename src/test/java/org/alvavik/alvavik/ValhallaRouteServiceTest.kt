/*
 * ValhallaRouteService's rules against replies written out here, served from loopback: the request it
 * builds, kilometres to metres, optional maneuver fields, the speed limit as number or string, a
 * malformed alternate skipped, failures giving null; and NavigationScreen.decodePolyline.
 */
package org.alvavik.alvavik

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.alvavik.alvavik.auto.NavigationScreen
import org.alvavik.alvavik.auto.ValhallaRouteService
import org.alvavik.alvavik.auto.ValhallaRouteService.RouteResult.Maneuver
import org.alvavik.alvavik.auto.ValhallaRouteService.TransportationMode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test opens its own Reply, so the server and the URL property it sets are gone again before
 * the next test begins.
 */
@RunWith(RobolectricTestRunner::class)
class ValhallaRouteServiceTest {
    /** A routing server on loopback that gives one written-out reply to every POST /route. */
    private class Reply(status: Int, body: String) : AutoCloseable {
        /**
         * Parsed bodies of the requests the server received, in arrival order; the handler runs on
         * the server's own thread, so it adds to this list only under the list's lock.
         */
        val requests = mutableListOf<JSONObject>()
        /**
         * Port 0 lets the system pick a free loopback port, which init reads back through
         * server.address; the second 0 asks for the default backlog.
         */
        private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Any path starting with /route lands here, whatever the method; the body is read and
            // recorded before the reply, so a request counts even when the status is an error.
            createContext("/route") { ex ->
                synchronized(requests) { requests += JSONObject(ex.requestBody.readBytes().decodeToString()) }
                val bytes = body.toByteArray()
                // The exact byte count is sent as the length, so the client gets a fixed-length
                // body.
                ex.sendResponseHeaders(status, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }

        /**
         * Runs after the server field is built and started, so the port is known; from here until
         * close the service is pointed at this server.
         */
        init {
            System.setProperty("alvavik.valhalla.url", "http://127.0.0.1:${server.address.port}")
        }

        /**
         * Stopping at once and clearing the property means a later call cannot reach this server
         * through a stale URL.
         */
        override fun close() {
            server.stop(0)
            System.clearProperty("alvavik.valhalla.url")
        }
    }

    /**
     * Built once per test instance, before any Reply sets the URL property, so these tests only
     * pass if the service reads the property when each call is made.
     */
    private val service = ValhallaRouteService()

    /**
     * Writes a reply with one leg: a summary with length in kilometres and time in seconds, an
     * optional shape, and the maneuver objects pasted in as given; the last braces close the trip
     * and the top-level object.
     */
    private fun trip(length: Double, time: Double, maneuvers: String, shape: String? = null) =
        """{"trip":{"legs":[{"summary":{"length":$length,"time":$time},${shape?.let { "\"shape\":\"$it\"," } ?: ""}"maneuvers":[$maneuvers]}]}}"""

    @Test
    fun routeIsReadInMetresWithOptionalFieldsAndSpeedLimits() {
        // Five maneuvers cover the cases: every field present, an instruction alone, empty or
        // zeroed optional fields with the limit as a string, a limit of 0, and a limit that is not
        // a number.
        val maneuvers = """
            {"instruction":"Turn right, then keep left onto Main St","type":"left","length":0.25,"time":30,
             "street_names":["Main St","B Rd"],"roundabout_exit_count":2,"sign":{"exit_number_elements":[{"text":"12"}]},
             "begin_heading":0,"end_heading":270,"speed_limit":100},
            {"instruction":"Continue."},
            {"instruction":"Keep on.","street_names":[],"roundabout_exit_count":0,"sign":{"exit_number_elements":[{}]},"speed_limit":"80"},
            {"instruction":"Go.","speed_limit":0},
            {"instruction":"Go on.","speed_limit":"none"}"""
        // The shape is only passed through and compared as text.
        Reply(200, trip(12.345, 600.5, maneuvers, "_p~iF")).use { server ->
            val route = runBlocking { service.calculateRoute(1.5, 2.5, 3.5, 4.5, TransportationMode.BICYCLE) }!!

            // single() also checks that the service made exactly one request.
            val req = server.requests.single()
            assertEquals("bicycle", req.getString("costing"))
            assertEquals("kilometers", req.getJSONObject("directions_options").getString("units"))
            // A plain route asks for no alternates, and with no heading given the origin carries
            // none.
            assertFalse(req.has("alternates"))
            val locs = req.getJSONArray("locations")
            assertEquals(listOf(1.5, 2.5, 3.5, 4.5), listOf(locs.getJSONObject(0).getDouble("lat"),
                locs.getJSONObject(0).getDouble("lon"), locs.getJSONObject(1).getDouble("lat"), locs.getJSONObject(1).getDouble("lon")))
            assertFalse(locs.getJSONObject(0).has("heading"))

            // 12.345 km times 1000 gives 12,345 m, within a small delta; the time in seconds is
            // taken unchanged.
            assertEquals(12345.0, route.distanceMeters, 1e-6)
            assertEquals(600.5, route.durationSeconds, 0.0)
            // The route's direction and road name come from its first maneuver: its type, and the
            // first of its street names, so "B Rd" is dropped.
            assertEquals(listOf("left", "Main St", "_p~iF"), listOf(route.direction, route.roadName, route.geometry))
            // Worked through: 0.25 km becomes 250.0 m; 100 km/h gives 62 mph and 80 km/h gives 49,
            // so miles per hour are cut down rather than rounded (80 km/h is 49.7 mph); a limit of
            // 0 or of "none" leaves both limits at their defaults, and a missing type reads
            // "unknown".
            assertEquals(listOf(
                Maneuver("Turn right, then keep left onto Main St", "left", 250.0, 30.0, "Main St", 2, "12", 0.0, 270.0, 100, 62),
                Maneuver("Continue.", "unknown", 0.0, 0.0, null),
                Maneuver("Keep on.", "unknown", 0.0, 0.0, null, exitNumber = "", speedLimitKph = 80, speedLimitMph = 49),
                Maneuver("Go.", "unknown", 0.0, 0.0, null),
                Maneuver("Go on.", "unknown", 0.0, 0.0, null)), route.maneuvers)
        }
    }

    @Test
    fun alternatesKeepTheServerOrderAndSkipMalformedOnes() {
        // dropLast(1) removes the final closing brace so that the alternates array can be added
        // inside the same top-level object.
        val main = trip(1.0, 100.0, """{"instruction":"Head south."}""").dropLast(1)
        val a = trip(2.5, 200.0, """{"instruction":"Head north on A St.","street_names":["A St"],"length":2.5,"speed_limit":"50"}""", "A")
        val b = trip(3.0, 300.0, """{"instruction":"Turn right."}""")
        // Four alternates are offered: the one with no legs and the one without a trip must be
        // skipped, while a and b keep their order.
        Reply(200, """$main,"alternates":[$a,{"trip":{"legs":[]}},{"route":1},$b]}""").use { server ->
            val result = runBlocking { service.calculateRouteWithAlternates(1.0, 2.0, 3.0, 4.0, heading = 90.0) }!!

            // The request asks for two alternates whatever the server later returns, and only the
            // origin carries the heading.
            val origin = server.requests.single().also { assertEquals(2, it.getInt("alternates")) }.getJSONArray("locations").getJSONObject(0)
            // A heading of 90 is sent with a tolerance of 45.
            assertEquals(listOf(90.0, 45.0), listOf(origin.getDouble("heading"), origin.getDouble("heading_tolerance")))
            assertEquals(1000.0, result.mainRoute.distanceMeters, 1e-9)
            val (altA, altB) = result.alternates.also { assertEquals(2, it.size) }
            // With no type given, the direction is read from the instruction: "Head north on A
            // St." gives "straight" and "Turn right." gives "right" for b, while the maneuver's
            // own type stays "unknown"; where a type exists, as in the first test, it wins over
            // the text.
            assertEquals(listOf(2500.0, 200.0, "straight", "A St", "A"), listOf(altA.distanceMeters, altA.durationSeconds, altA.direction, altA.roadName, altA.geometry))
            assertEquals(Maneuver("Head north on A St.", "unknown", 2500.0, 0.0, "A St", speedLimitKph = 50, speedLimitMph = 31), altA.maneuvers.single())
            // b has no street names and no shape, so its road name and geometry are null.
            assertEquals(listOf(3000.0, 300.0, "right", null, null), listOf(altB.distanceMeters, altB.durationSeconds, altB.direction, altB.roadName, altB.geometry))
        }
    }

    @Test
    fun failuresGiveNull() {
        // Four failures: an error status with an error body, a trip with no legs, a maneuver with
        // no instruction, and a body that is not JSON; each must give null from both calls.
        for ((status, body) in listOf(400 to """{"error_code":171,"error":"No suitable edges"}""", 200 to """{"trip":{"legs":[]}}""",
                200 to trip(1.0, 60.0, """{"type":"start"}"""), 200 to "<html>")) {
            Reply(status, body).use {
                // The body doubles as the assertion message, naming the case that failed.
                assertNull(body, runBlocking { service.calculateRoute(1.0, 2.0, 3.0, 4.0) })
                assertNull(body, runBlocking { service.calculateRouteWithAlternates(1.0, 2.0, 3.0, 4.0) })
            }
        }
    }

    @Test
    fun decodePolylineReadsSignedDeltasAtThePrecisionGiven() {
        val points = listOf(38.5 to -120.2, 40.7 to -120.95, 43.252 to -126.453)
        // The same three points encoded with 10^5 and with 10^6 as the scale, so the strings
        // differ while the decoded points must agree to 1e-9.
        for ((precision, encoded) in listOf(5 to "_p~iF~ps|U_ulLnnqC_mqNvxq`@", 6 to "_izlhA~rlgdF_{geC~ywl@_kwzCn`{nI")) {
            val decoded = NavigationScreen.decodePolyline(encoded, precision)
            assertEquals(points.size, decoded.size)
            decoded.zip(points).forEach { (got, want) ->
                assertEquals(want.first, got.first, 1e-9)
                assertEquals(want.second, got.second, 1e-9)
            }
        }
        // Valhalla's precision, 6, is the default.
        assertEquals(NavigationScreen.decodePolyline("_izlhA~rlgdF_{geC~ywl@_kwzCn`{nI", 6), NavigationScreen.decodePolyline("_izlhA~rlgdF_{geC~ywl@_kwzCn`{nI"))
        // An empty string decodes to no points rather than failing.
        assertEquals(emptyList<Pair<Double, Double>>(), NavigationScreen.decodePolyline(""))
    }
}
