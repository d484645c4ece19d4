/*
 * Checks WifiScanner under Robolectric, with a Wi-Fi shadow whose disconnect() answer each test
 * can set. Scans report once through a callback: empty at once without location permission or
 * Wi-Fi, the cached results at once if the scan cannot start, and otherwise after a results
 * broadcast or, at 10 s, from the cache, listing named networks once each, strongest first.
 * Joining uses a network request callback with a 30 s timeout, or before API 29 a saved
 * configuration answered after 5 s. Timers fire only when advance() moves the main looper's clock,
 * and restore() resets the SDK level and shadow answer that single tests change.
 */
package org.alvavik.alvavik

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.shadows.ShadowWifiManager
import org.robolectric.util.ReflectionHelpers

/** ShadowWifiManager leaves disconnect() to the framework, which answers false here; this one answers [answer]. */
@Implements(WifiManager::class)
internal class DisconnectingWifiManager : ShadowWifiManager() {
    /**
     * Static, so a value set in one test outlives it unless restore() sets it back to true.
     */
    companion object { var answer = true }
    /**
     * Stands in for WifiManager.disconnect() on the manager WifiScanner gets from the context,
     * since the shadow is registered for the whole class.
     */
    @Implementation protected fun disconnect(): Boolean = answer
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DisconnectingWifiManager::class])
class WifiScannerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * The shadow of the same manager, used to set the scan results, connection info and failures
     * that WifiScanner then reads.
     */
    private val wifi = shadowOf(manager)
    /**
     * Its list of registered network callbacks shows which join requests are still active.
     */
    private val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
    /**
     * The SDK level at the start, kept so that restore() can undo the reflection write in the
     * pre-API-29 test.
     */
    private val sdk = Build.VERSION.SDK_INT

    @After fun restore() {
        // SDK_INT is a static field; without this reset the lower level set by one test would
        // carry into later tests of the same run.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        DisconnectingWifiManager.answer = true
    }

    /**
     * Runs the main-looper tasks due within ms and moves the clock that far; the scan fallback and
     * join timeouts fire only inside this, so 9,999 ms then 1 ms lands exactly on a 10 s deadline.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * The BSSID ends in the level without its sign, so -60 gives "aa:bb:cc:dd:ee:60" and entries
     * with equal SSIDs still differ; all are on 2412 MHz with WPA2-PSK.
     */
    private fun result(ssid: String, level: Int) = ShadowScanResult.newInstance(ssid, "aa:bb:cc:dd:ee:${-level}", "[WPA2-PSK]", level, 2412)
    /**
     * Each call of the callback adds one report, so the list's size counts reports: a finished
     * scan shows one entry, and any later report shows as an extra one.
     */
    private fun scan(): MutableList<List<Map<String, Any>>> =
        mutableListOf<List<Map<String, Any>>>().also { got -> WifiScanner.scanWifiNetworks(app) { got.add(it) } }
    /**
     * Reduces each network to SSID followed by level, e.g. "B-60", for short comparisons.
     */
    private fun names(got: List<List<Map<String, Any>>>) = got.map { list -> list.map { "${it["ssid"]}${it["level"]}" } }

    @Test
    fun isWifiEnabled() {
        // The shadow's Wi-Fi starts enabled, and the check follows setWifiEnabled(false).
        assertTrue(WifiScanner.isWifiEnabled(app))
        manager.setWifiEnabled(false)
        assertEquals(false, WifiScanner.isWifiEnabled(app))
    }

    @Test
    fun scanWithPermissionReportsNamedUniqueNetworksStrongestFirst() {
        // Coarse location alone is enough to scan.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val got = scan()
        // The results are set after the scan started, so the report holds what the manager has
        // when the broadcast arrives.
        wifi.setScanResults(listOf(result("A", -70), result("A", -50), result("", -40), result("B", -60)))
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true))
        // Ten seconds gives the fallback its chance to report a second time.
        advance(10_000)
        // One report only: the fallback finds the receiver gone. distinctBy keeps the first "A" seen.
        assertEquals(listOf(listOf("B-60", "A-70")), names(got))
        // Duplicates go before sorting: A keeps the level it was first seen with, -70, so B at -60
        // comes first, and the entry with an empty SSID is gone; each network is a map of exactly
        // these five keys.
        assertEquals(mapOf("ssid" to "B", "bssid" to "aa:bb:cc:dd:ee:60", "level" to -60,
            "capabilities" to "[WPA2-PSK]", "frequency" to 2412), got[0][0])
    }

    @Test
    fun scanFallsBackToCachedResults() {
        // Fine location alone is enough as well.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val timedOut = scan()
        wifi.setScanResults(listOf(result("C", -55)))
        // One millisecond short of the fallback, nothing has been reported.
        advance(9_999)
        assertEquals(emptyList<Any>(), timedOut)
        advance(1)
        // At exactly 10 s the cached result is reported.
        assertEquals(listOf(listOf("C-55")), names(timedOut))

        wifi.setStartScanSucceeds(false)
        val notStarted = scan()
        // A scan that cannot start reports the cached results at once, with no time advanced.
        assertEquals(listOf(listOf("C-55")), names(notStarted))
        advance(10_000)
        assertEquals("a scan that can't start leaves no receiver or fallback", 1, notStarted.size)

        wifi.setStartScanSucceeds(true)
        // The shadow's own broadcast carries no EXTRA_RESULTS_UPDATED: the scan brought no fresh results.
        val stale = scan()
        // The broadcast without fresh results gives one empty report, and no fallback report
        // follows at 10 s even though C-55 is still cached.
        advance(10_000)
        assertEquals(listOf(emptyList<Any>()), stale)
    }

    @Test
    fun scanWithoutPermissionOrWifiIsEmpty() {
        // Results exist, so the empty reports below come from the missing permission and from
        // Wi-Fi being off, not from an empty cache.
        wifi.setScanResults(listOf(result("A", -50)))
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Without either location permission the report is empty and comes at once.
        assertEquals(listOf(emptyList<Any>()), scan())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        manager.setWifiEnabled(false)
        // With permission but Wi-Fi off, the report is also empty and immediate.
        assertEquals(listOf(emptyList<Any>()), scan())
    }

    @Test
    fun connectWithNetworkRequest() {
        val answers = mutableListOf<Boolean>()
        // Finds the callback this join registered by comparing the registered callbacks before and
        // after, so requests that are still active do not get in the way; single() fails if none
        // or more than one was added.
        fun connect(to: MutableList<Boolean> = answers): ConnectivityManager.NetworkCallback {
            val before = connectivity.networkCallbacks.toSet()
            WifiScanner.connectToNetwork(app, "Home", "secret123") { to.add(it) }
            return (connectivity.networkCallbacks - before).single()
        }
        val joined = connect()
        // The network becoming available answers true.
        joined.onAvailable(ShadowNetwork.newInstance(7))
        assertEquals(listOf(true), answers)
        // Once the network has come, passing the 30 s timeout gives no second answer.
        advance(30_000)
        assertEquals(listOf(true), answers)
        assertEquals("the joined network's request stays, or the system drops the network", setOf(joined), connectivity.networkCallbacks)
        // Losing the joined network removes its request.
        joined.onLost(ShadowNetwork.newInstance(7))
        assertTrue(connectivity.networkCallbacks.isEmpty())

        // An unavailable network answers false and removes the request at once.
        connect().onUnavailable()
        assertEquals(listOf(true, false), answers)
        assertTrue(connectivity.networkCallbacks.isEmpty())

        connect()
        // One millisecond short of the 30 s timeout, only the two earlier answers exist.
        advance(29_999)
        assertEquals(2, answers.size)
        advance(1)
        // At 30 s the join gives up, answers false and removes its request.
        assertEquals(listOf(true, false, false), answers)
        assertTrue(connectivity.networkCallbacks.isEmpty())

        // Two joins at once: each caller gets its own answer, and the earlier timeout leaves the later request.
        val earlier = mutableListOf<Boolean>()
        val later = mutableListOf<Boolean>()
        // The earlier join starts at 0 s and times out at 30 s; the later one starts at 10 s and
        // times out at 40 s.
        connect(earlier)
        advance(10_000)
        val second = connect(later)
        advance(20_000)
        assertEquals(listOf(false), earlier)
        // The earlier timeout removed only its own request; the later one is still registered.
        assertEquals(setOf(second), connectivity.networkCallbacks)
        advance(10_000)
        assertEquals(listOf(false), later)
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }

    @Test
    fun connectWithSavedConfigurationBeforeApi29() {
        // API 28 sends WifiScanner down its saved-configuration path; restore() undoes this.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        val answers = mutableListOf<Boolean>()
        WifiScanner.connectToNetwork(app, "Cafe", "pw12345678") { answers.add(it) }
        val saved = manager.configuredNetworks.single()
        // The SSID and the key are stored in double quotes, the form WifiConfiguration takes for
        // text values.
        assertEquals("\"Cafe\"", saved.SSID)
        assertEquals("\"pw12345678\"", saved.preSharedKey)
        // The answer comes 5 s after the request: nothing at 4,999 ms, true at 5,000.
        advance(4_999)
        assertEquals(emptyList<Boolean>(), answers)
        advance(1)
        assertEquals(listOf(true), answers)

        DisconnectingWifiManager.answer = false
        WifiScanner.connectToNetwork(app, "Other", "pw") { answers.add(it) }
        // A refused disconnect answers false at once.
        assertEquals("any refused step answers false at once", listOf(true, false), answers)
        // Adding the network now fails as well.
        wifi.setAddNetworkFailure()
        WifiScanner.connectToNetwork(app, "Other", "pw") { answers.add(it) }
        assertEquals(listOf(true, false, false), answers)
        // No late answer follows either failed join.
        advance(5_000)
        assertEquals(3, answers.size)
    }

    @Test
    fun currentNetworkNameWithoutQuotes() {
        val info = ShadowWifiInfo.newInstance()
        // The shadow returns the SSID in double quotes, as the platform does;
        // getCurrentNetworkName must strip them.
        shadowOf(info).setSSID("Home")
        wifi.setConnectionInfo(info)
        assertEquals("\"Home\"", info.ssid)
        assertEquals("Home", WifiScanner.getCurrentNetworkName(app))
    }

    @Test
    fun disconnectReportsSystemAnswer() {
        val answers = mutableListOf<Boolean>()
        // Answers come at once: the first call gets true, the shadow's default, and the second
        // false after the refusal is set.
        WifiScanner.disconnectFromNetwork(app) { answers.add(it) }
        DisconnectingWifiManager.answer = false
        WifiScanner.disconnectFromNetwork(app) { answers.add(it) }
        assertEquals(listOf(true, false), answers)
    }
}
