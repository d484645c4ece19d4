/*
 * NavigationSession's URI rules for navigation intents: geo: with and without q, 0,0 with a name, and
 * google.navigation: with coordinates or a search. Each intent reaches the session the way the car host delivers
 * it; the outcome is what the screen then does: navigation to a named point, or a search for a name. A navigation
 * intent that starts the session before the phone's first fix is routed from that fix.
 */
package org.alvavik.alvavik

import android.content.Intent
import android.net.Uri
import androidx.car.app.CarContext
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import org.alvavik.alvavik.auto.SearchScreen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationSessionUriTest {
    /** What the intent led to: "go NAME LAT,LON", "search QUERY" or "none". */
    private fun CarHost.outcome(uri: String, action: String = Intent.ACTION_VIEW): String {
        val before = dartCalls.size
        session.onNewIntent(Intent(action, Uri.parse(uri)))
        advance(500)
        val calls = synchronized(dartCalls) { dartCalls.drop(before) }
        if (top is SearchScreen) screenManager.pop()
        calls.firstOrNull { it.method == "onNavigationStarted" }?.let {
            return "go ${it.argument<String>("destination")} ${it.argument<Double>("latitude")},${it.argument<Double>("longitude")}"
        }
        return calls.firstOrNull { it.method == "searchPlaces" }?.let { "search ${it.argument<String>("query")}" } ?: "none"
    }

    @Test
    fun geoUris() = withCarHost(Intent(CarContext.ACTION_NAVIGATE, Uri.parse("geo:52.5,13.4"))) { host ->
        assertEquals(listOf("Destination 52.5,13.4"), host.sent("onNavigationStarted").map {
            "${it.argument<String>("destination")} ${it.argument<Double>("latitude")},${it.argument<Double>("longitude")}"
        })
        assertEquals(
            listOf("go Cafe Rio 52.5,13.4", "search Cafe Rio", "search Cafe", "go Destination 0.0,1.0", "none", "none",
                "search Fish & Chips"),
            listOf("geo:52.5,13.4?q=Cafe+Rio", "geo:0,0?q=Cafe+Rio&z=3", "geo:52.5,0?q=Cafe", "geo:abc,1", "geo:0,0",
                "geo:", "geo:0,0?q=Fish+%26+Chips&z=3").map { host.outcome(it) })
    }

    @Test
    fun navigateIntentBeforeTheFirstFixRoutesFromIt() = withCarHost(
        Intent(CarContext.ACTION_NAVIGATE, Uri.parse("geo:47.0707,15.4395?q=Grazer+Uhrturm"))) { host ->
        host.call("updateCurrentLocation", mapOf("latitude" to 47.06, "longitude" to 15.43, "speedMps" to 0.0))
        host.waitFor("route") {
            ((host.template() as NavigationTemplate).navigationInfo as RoutingInfo).currentStep!!.cue.toString() == "Meridian Road 15.4300"
        }
        val locations = JSONObject(host.routing.requests.single()).getJSONArray("locations")
        assertEquals(listOf(47.06, 15.43, 47.0707, 15.4395),
            (0..1).flatMap { listOf(locations.getJSONObject(it).getDouble("lat"), locations.getJSONObject(it).getDouble("lon")) })
        assertEquals(1, host.navigationManager.navigationStartedCount)
    }

    @Test
    fun googleNavigationUris() = withCarHost { host ->
        assertEquals(
            listOf("go Destination 48.1,11.5", "search Cafe Rio", "none", "search Bar = & Grill", "none"),
            listOf("google.navigation:q=48.1, 11.5", "google.navigation:q=Cafe+Rio&mode=d", "google.navigation:mode=d",
                "google.navigation:q=Bar+%3D+%26+Grill&mode=d")
                .map { host.outcome(it) } + host.outcome("google.navigation:q=48.1,11.5", Intent.ACTION_MAIN))
    }
}
