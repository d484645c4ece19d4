/*
 * The car session's jobs (issue "car start"), each started the way StartExample starts the app: CarHost plays
 * Android, the car host and the Dart side.
 */
package org.alvavik.alvavik

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.net.Uri
import androidx.car.app.HostInfo
import androidx.car.app.OnDoneCallback
import androidx.car.app.model.Action
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.validation.HostValidator
import androidx.lifecycle.Lifecycle
import org.alvavik.alvavik.auto.CarMapContainerMapLibre
import org.alvavik.alvavik.auto.FavoritesScreen
import org.alvavik.alvavik.auto.NavigationCarAppService
import org.alvavik.alvavik.auto.NavigationScreen
import org.alvavik.alvavik.auto.SearchScreen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs [body] in a car session started by [CarHost], and ends the session after it. */
internal fun <T> withCarHost(intent: Intent = Intent(), body: (CarHost) -> T): T = CarHost(intent).use(body)

/**
 * Drives the car session end to end through CarHost, with each test starting a session via
 * withCarHost and closing it afterwards. A test clicks actions through their click delegates,
 * feeds Dart replies in with call, and then checks three things: the template now on screen, the
 * Dart calls the session sent, and the navigation manager's started count. The helpers read titles
 * from the NavigationTemplate action strip and reach the map through the screen's private fields
 * by reflection. After each click, intent or reply, a test calls idle or advance, so that posted
 * work runs before the assertions look at state.
 */
@RunWith(RobolectricTestRunner::class)
class CarStartTest {
    // A callback that does nothing, passed wherever a car library delegate needs an
    // OnDoneCallback; no test looks at what it receives.
    private object Done : OnDoneCallback

    // Rows and Actions each carry their own click delegate, and any other type fails the cast. The
    // idle call afterwards runs the queued work, so the next template read already reflects the
    // click.
    private fun CarHost.click(action: Any) {
        (if (action is Row) action.onClickDelegate else (action as Action).onClickDelegate)!!.sendClick(Done)
        idle()
    }

    // Only a NavigationTemplate with an action strip is accepted; any other template throws
    // ClassCastException, and a missing strip throws a null error.
    private fun Template.actions(): List<Action> = (this as NavigationTemplate).actionStrip!!.actions
    private fun Template.titles() = actions().map { it.title.toString() }
    // Takes the first action whose title matches and throws NoSuchElementException when no action
    // has that title.
    private fun CarHost.action(title: String) = template().actions().first { it.title.toString() == title }
    // Turns each onNavigationStarted call into "destination lat,lng", such as "Cafe Rio
    // 51.45,5.47", so a test can compare one list of strings.
    private fun CarHost.started() = sent("onNavigationStarted").map {
        "${it.argument<String>("destination")} ${it.argument<Double>("latitude")},${it.argument<Double>("longitude")}"
    }

    /** The screen's map container and its map; private, and nothing else shows which style is loaded. */
    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
    private fun CarHost.map() = screen.field("carMapContainer") as CarMapContainerMapLibre
    // The style!! fails until a style has loaded, so tests that use this call giveSurface first.
    private fun CarHost.loadedStyle() = (map().field("mapLibreMap") as MapLibreMap).style!!.uri

    @Test
    fun sessionStart() {
        val service = Robolectric.buildService(NavigationCarAppService::class.java).create().get()
        val info = service.applicationInfo
        // With the debuggable flag set, any host is accepted. Once the flag is cleared, the
        // validator uses an allow list that names the gearhead package and rejects an unknown
        // host.
        info.flags = info.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertSame(HostValidator.ALLOW_ALL_HOSTS_VALIDATOR, service.createHostValidator())
        info.flags = info.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        val release = service.createHostValidator()
        assertTrue("com.google.android.projection.gearhead" in release.allowedHosts)
        assertFalse(release.isValidHost(HostInfo("org.example.host", 12345)))

        // The qualifier is set before the session starts, so the map container's initial style
        // should be the dark one.
        RuntimeEnvironment.setQualifiers("+night")
        withCarHost { host ->
            val launched = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(MainActivity::class.java.name, launched.component!!.className)
            // The activity is started from the service's context rather than an Activity, which is
            // why NEW_TASK must be set.
            assertTrue(launched.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
            assertEquals(listOf("onAndroidAutoConnected"), host.dartCalls.map { it.method })
            assertEquals(true, host.call("isConnected").value)
            assertEquals(NavigationScreen.DARK_STYLE_URL, host.map().initialStyleUrl)
            val template = host.template() as NavigationTemplate
            assertEquals(listOf("Search", "Favorites", "Pick on Map"), template.titles())
            val mapActions = template.mapActionStrip!!.actions
            // The pan action comes first, followed by exactly three icon actions in this order.
            assertEquals(Action.TYPE_PAN, mapActions[0].type)
            assertEquals(
                listOf(android.R.drawable.ic_menu_mylocation, android.R.drawable.ic_input_add, R.drawable.ic_zoom_out),
                mapActions.drop(1).map { it.icon!!.icon!!.resId })
        }
    }

    @Test
    fun searchScreen() = withCarHost { host ->
        host.click(host.action("Search"))
        val search = host.top as SearchScreen
        val callback = (host.template() as SearchTemplate).searchCallbackDelegate!!
        // Of the two typed texts, only "ca" reaches Dart as searchPlaces; the one-letter "c"
        // produces no call here, while the submitted "cafe" does.
        callback.sendSearchTextChanged("c", Done)
        callback.sendSearchTextChanged("ca", Done)
        callback.sendSearchSubmitted("cafe", Done)
        host.idle()
        assertEquals(listOf("ca", "cafe"), host.sent("searchPlaces").map { it.argument<String>("query") })
        assertTrue((host.template() as SearchTemplate).isLoading)

        // An error ends the loading state and shows a no-results message that names the last
        // query.
        search.onSearchError("offline")
        val failed = host.template() as SearchTemplate
        assertFalse(failed.isLoading)
        assertEquals("No results found for 'cafe'", failed.itemList!!.noItemsMessage.toString())

        // The second result has no latitude or longitude, so it gets no row and only "Cafe Rio" is
        // listed.
        host.call("onSearchResults", mapOf("results" to listOf(
            mapOf("name" to "Cafe Rio", "address" to "Main St 1", "latitude" to 51.45, "longitude" to 5.47),
            mapOf("name" to "No position", "address" to "?"))))
        val rows = (host.template() as SearchTemplate).itemList!!.items.map { it as Row }
        assertEquals(listOf("Cafe Rio"), rows.map { it.title.toString() })
        // Picking a result pops back to the navigation screen and starts navigation exactly once,
        // toward that result's coordinates.
        host.click(rows[0])
        assertSame(host.screen, host.top)
        assertEquals(1, host.navigationManager.navigationStartedCount)
        assertEquals(listOf("Cafe Rio 51.45,5.47"), host.started())
    }

    @Test
    fun favoritesScreen() = withCarHost { host ->
        host.click(host.action("Favorites"))
        assertTrue(host.top is FavoritesScreen)
        // Opening favorites asks Dart for the saved places once and shows a loading list until the
        // reply arrives.
        assertEquals(1, host.sent("requestSavedPlaces").size)
        assertTrue((host.template() as ListTemplate).isLoading)

        host.call("onSavedPlacesReceived", mapOf("places" to emptyList<Any>()))
        assertEquals("No saved places yet.\nAdd favorites in the AlvaVik app.",
            (host.template() as ListTemplate).singleList!!.noItemsMessage.toString())

        // When type is null the type key is left out altogether, which differs from sending a null
        // value.
        fun place(name: String, type: String?) =
            mapOf("id" to name, "name" to name, "latitude" to 51.4, "longitude" to 5.5) + (type?.let { mapOf("type" to it) } ?: emptyMap())
        host.call("onSavedPlacesReceived", mapOf("places" to listOf(place("Home", "HOME"), place("Office", "work"), place("Gym", null))))
        val rows = (host.template() as ListTemplate).singleList!!.items.map { it as Row }
        assertEquals(listOf("Home", "Office", "Gym"), rows.map { it.title.toString() })
        // "HOME" and the lowercase "work" each get their own icon, and the place with no type
        // falls back to the bookmark icon.
        assertEquals(listOf(android.R.drawable.ic_menu_myplaces, android.R.drawable.ic_menu_agenda, R.drawable.ic_bookmark),
            rows.map { it.image!!.icon!!.resId })
        host.click(rows[1])
        assertSame(host.screen, host.top)
        assertEquals(1, host.navigationManager.navigationStartedCount)
        assertEquals(listOf("Office 51.4,5.5"), host.started())
    }

    @Test
    fun pickOnMap() = withCarHost { host ->
        host.giveSurface()
        host.call("updateCurrentLocation", mapOf("latitude" to 51.45, "longitude" to 5.46, "speedMps" to 0.0))
        val map = host.map()
        host.click(host.action("Pick on Map"))
        assertEquals(listOf("Go Here", "Cancel"), host.template().titles())
        assertTrue(map.isShowingCrosshair())
        host.click(host.action("Cancel"))
        assertEquals(listOf("Search", "Favorites", "Pick on Map"), host.template().titles())
        assertFalse(map.isShowingCrosshair())

        host.click(host.action("Pick on Map"))
        // The scroll moves the map centre under the crosshair. The centre is read after the
        // scroll, so the expected destination is whatever the pan produced.
        host.appManager.surfaceCallback!!.onScroll(100f, -100f)
        val lat = map.getCenterLatitude()
        val lng = map.getCenterLongitude()
        host.click(host.action("Go Here"))
        assertFalse(map.isShowingCrosshair())
        assertEquals(1, host.navigationManager.navigationStartedCount)
        assertEquals(listOf("Selected Location $lat,$lng"), host.started())
        // The route request arrives asynchronously, so the test polls for it. In the request,
        // index 1 of locations is the destination.
        host.waitFor("route request") { host.routing.requests.isNotEmpty() }
        val to = JSONObject(host.routing.requests.last()).getJSONArray("locations").getJSONObject(1)
        assertEquals(lat, to.getDouble("lat"), 1e-6)
        assertEquals(lng, to.getDouble("lon"), 1e-6)
    }

    @Test
    fun navigationIntents() {
        val named = "1 High Street, 1234 Town, Country"
        // A geo URI with only a textual q opens search prefilled with the full text. Dart is sent
        // only the first comma-separated part, "1 High Street". The advance(500) lets the delayed
        // intent handling run.
        withCarHost(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(named)))) { host ->
            host.advance(500)
            val search = host.template() as SearchTemplate
            assertEquals(named, search.initialSearchText)
            search.searchCallbackDelegate!!.sendSearchTextChanged(named, Done)
            host.idle()
            assertEquals(listOf("1 High Street"), host.sent("searchPlaces").map { it.argument<String>("query") })
            host.screenManager.pop()

            // A geo URI with coordinates and a q label starts navigation directly, using the label
            // as the destination name.
            host.session.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("geo:52.5,13.4?q=Cafe")))
            host.idle()
            assertEquals(listOf("Cafe 52.5,13.4"), host.started())
            val calls = host.dartCalls.size
            // An unparsable geo URI and a non-geo URI are both ignored: no Dart call is made and
            // the navigation screen stays on top.
            host.session.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("geo:abc")))
            host.session.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/place")))
            host.advance(500)
            assertEquals(calls, host.dartCalls.size)
            assertSame(host.screen, host.top)
        }
    }

    @Test
    fun carConfigurationChange() = withCarHost { host ->
        host.giveSurface()
        assertEquals(NavigationScreen.LIGHT_STYLE_URL, host.loadedStyle())
        // What the car library does for the host's configuration change: update the car context, then tell the session.
        val resources = host.carContext.resources
        val night = Configuration(resources.configuration)
        // Only the night bits are cleared and set to YES, so no other part of uiMode changes.
        night.uiMode = (night.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or Configuration.UI_MODE_NIGHT_YES
        @Suppress("DEPRECATION") resources.updateConfiguration(night, resources.displayMetrics)
        host.session.onCarConfigurationChanged(resources.configuration)
        host.idle()
        // After the change the dark style has actually been loaded into the map, not just chosen
        // as the initial URL.
        assertEquals(NavigationScreen.DARK_STYLE_URL, host.loadedStyle())
    }

    @Test
    fun sessionEnd() {
        // withCarHost returns the host after the session has closed, so the assertions that follow
        // see the state after the session ended.
        val host = withCarHost { it }
        assertEquals("onAndroidAutoDisconnected", host.dartCalls.last().method)
        assertEquals(false, host.call("isConnected").value)
        // A geo intent after the session has ended starts no navigation, even after the 500 ms
        // advance.
        host.session.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("geo:52.5,13.4")))
        host.advance(500)
        assertEquals(emptyList<String>(), host.started())
    }
}
