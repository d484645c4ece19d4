/*
 * Wraps the Android Wi-Fi and connectivity services to check Wi-Fi state, scan nearby networks,
 * join or leave a network and read the current network name, reporting every outcome through a
 * callback or a return value. A scan registers a one-shot broadcast receiver, starts the scan and
 * arms a 10 second fallback; the receiver or the fallback then calls getScanResults, which shapes
 * raw results into maps. Joining picks a path by API level: a network request with a 30 second
 * timeout, or a saved configuration checked after 5 seconds. Each scan and each request is kept
 * in a set while it awaits its answer; whichever of its handler and its timeout takes it out of
 * the set answers it, so calls that overlap each get their own result.
 */
package org.alvavik.alvavik

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.Collections

import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat

/**
 * A singleton, so the pending receivers and network callbacks of all callers are tracked here.
 */
object WifiScanner {
    private const val TAG = "WifiScanner"
    /**
     * Holds each scan's receiver while it awaits its broadcast; the receiver and the timeout each
     * remove their own, and whichever runs second finds it gone and does nothing.
     */
    private val pendingScanReceivers = mutableSetOf<BroadcastReceiver>()
    /**
     * Holds each connection request while it is pending; the timeout reads it to learn whether
     * any handler of that request has already run. Handlers run on the connectivity thread, the
     * timeout on the main thread, hence the synchronized set.
     */
    private val pendingNetworkCallbacks: MutableSet<ConnectivityManager.NetworkCallback> =
        Collections.synchronizedSet(mutableSetOf())
    /**
     * Kept in a field so the callback's cleanup and the timeout can unregister from the same
     * manager that made the request.
     */
    private var connectivityManager: ConnectivityManager? = null

    fun isWifiEnabled(context: Context): Boolean {
        return try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiManager.isWifiEnabled
        } catch (e: Exception) {
            Log.e(TAG, "Error checking WiFi status", e)
            false
        }
    }

    /**
     * The callback gets a list of network maps, or an empty list on any failure; on the normal
     * paths it is called once.
     */
    fun scanWifiNetworks(context: Context, callback: (List<Map<String, Any>>) -> Unit) {
        try {
            // Without fine or coarse location permission the scan results are not available, so
            // the method returns early with an empty list.
            if (!hasLocationPermission(context)) {
                Log.e(TAG, "Location permission not granted")
                callback(emptyList())
                return
            }

            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            
            if (!wifiManager.isWifiEnabled) {
                Log.e(TAG, "WiFi is not enabled")
                callback(emptyList())
                return
            }

            // Register receiver for scan results
            val scanReceiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    // A false flag means the broadcast carries no fresh results, and the method
                    // reports an empty list instead of reading older ones.
                    val success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)
                    if (success) {
                        getScanResults(ctx, callback)
                    } else {
                        Log.e(TAG, "WiFi scan failed")
                        callback(emptyList())
                    }
                    
                    // Unregistering after the first broadcast makes the receiver one-shot;
                    // leaving the set stops the timeout from reporting a second time.
                    try {
                        ctx.unregisterReceiver(this)
                        pendingScanReceivers.remove(this)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error unregistering scan receiver", e)
                    }
                }
            }

            val intentFilter = IntentFilter()
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            pendingScanReceivers.add(scanReceiver)
            context.registerReceiver(scanReceiver, intentFilter)

            // Start scan
            val scanStarted = wifiManager.startScan()
            // When the scan can't be started, the else branch drops the receiver and falls back to
            // whatever results the system already holds.
            if (scanStarted) {
                Log.d(TAG, "WiFi scan started successfully")
                
                // Set timeout for scan results
                Handler(Looper.getMainLooper()).postDelayed({
                    // Runs 10000 ms later on the main thread; a receiver still in the set means no
                    // broadcast arrived, so it reads the cached results instead.
                    try {
                        if (pendingScanReceivers.remove(scanReceiver)) {
                            context.unregisterReceiver(scanReceiver)
                            Log.w(TAG, "WiFi scan timeout, returning cached results")
                            getScanResults(context, callback)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error handling scan timeout", e)
                        callback(emptyList())
                    }
                }, 10000) // 10 second timeout
                
            } else {
                Log.e(TAG, "Failed to start WiFi scan")
                try {
                    context.unregisterReceiver(scanReceiver)
                    pendingScanReceivers.remove(scanReceiver)
                } catch (e: Exception) {
                    Log.e(TAG, "Error unregistering receiver after failed scan", e)
                }
                getScanResults(context, callback)
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error during WiFi scan", e)
            callback(emptyList())
        }
    }

    /**
     * Reads the system's latest results, drops entries with an empty SSID, keeps one entry per
     * SSID and sorts by signal strength. For example, A at -70, A at -50, an empty SSID at -40 and
     * B at -60 give B (-60) then A (-70), because distinctBy keeps the first A in scan order, not
     * the stronger one.
     */
    private fun getScanResults(context: Context, callback: (List<Map<String, Any>>) -> Unit) {
        try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val scanResults = wifiManager.scanResults
            
            Log.d(TAG, "Found ${scanResults.size} WiFi networks")
            
            val networks = scanResults
                .filter { it.SSID.isNotEmpty() }
                .map { scanResult ->
                    mapOf(
                        "ssid" to scanResult.SSID,
                        "bssid" to scanResult.BSSID,
                        "level" to scanResult.level,
                        "capabilities" to scanResult.capabilities,
                        "frequency" to scanResult.frequency
                    )
                }
                .distinctBy { it["ssid"] }
                .sortedByDescending { it["level"] as Int }

            Log.d(TAG, "Returning ${networks.size} unique networks")
            callback(networks)
        } catch (e: Exception) {
            Log.e(TAG, "Error getting scan results", e)
            callback(emptyList())
        }
    }

    /**
     * Any exception thrown while choosing or starting a path is reported as false.
     */
    fun connectToNetwork(context: Context, ssid: String, password: String, callback: (Boolean) -> Unit) {
        try {
            Log.d(TAG, "Attempting to connect to network: $ssid")
            
            // Android 10+ (API 29+) - Use NetworkSpecifier
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // API 29 and above go through a network request, since the older configuration
                // calls are deprecated there.
                connectUsingNetworkRequest(context, ssid, password, callback)
            } else {
                // Android 9 and below - Use WifiConfiguration
                connectUsingWifiConfiguration(context, ssid, password, callback)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error connecting to network", e)
            callback(false)
        }
    }

    @Suppress("DEPRECATION")
    private fun connectUsingWifiConfiguration(context: Context, ssid: String, password: String, callback: (Boolean) -> Unit) {
        try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            
            val wifiConfig = WifiConfiguration().apply {
                // WifiConfiguration expects ASCII SSIDs and passphrases wrapped in double quotes,
                // so both values are quoted.
                SSID = "\"$ssid\""
                preSharedKey = "\"$password\""
                // Only WPA/WPA2 personal networks are configured on this path.
                allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
            }

            val netId = wifiManager.addNetwork(wifiConfig)
            // addNetwork returns -1 when the configuration is rejected, and nothing else is
            // attempted.
            if (netId == -1) {
                Log.e(TAG, "Failed to add network configuration")
                callback(false)
                return
            }

            val disconnected = wifiManager.disconnect()
            val enabled = wifiManager.enableNetwork(netId, true)
            val reconnected = wifiManager.reconnect()

            // Success is reported only if disconnect, enable and reconnect all return true;
            // otherwise the callback gets false at once.
            if (disconnected && enabled && reconnected) {
                Log.d(TAG, "WiFi configuration applied successfully")
                
                // Check connection status after a delay
                Handler(Looper.getMainLooper()).postDelayed({
                    // After 5000 ms the current name is compared with the target;
                    // getCurrentNetworkName strips quotes, so it can equal the unquoted ssid.
                    val currentNetwork = getCurrentNetworkName(context)
                    val success = currentNetwork == ssid
                    Log.d(TAG, "Connection check: current=$currentNetwork, target=$ssid, success=$success")
                    callback(success)
                }, 5000)
            } else {
                Log.e(TAG, "Failed to apply WiFi configuration")
                callback(false)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in legacy WiFi connection", e)
            callback(false)
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun connectUsingNetworkRequest(context: Context, ssid: String, password: String, callback: (Boolean) -> Unit) {
        try {
            // Stored in the shared field before the callback is built, because cleanup and the
            // timeout both use it.
            connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // The specifier names one SSID and a WPA2 passphrase, so the system asks for and binds
            // only that network.
            val networkSpecifier = WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(password)
                .build()

            val networkRequest = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(networkSpecifier)
                .build()

            val networkCallback = object : ConnectivityManager.NetworkCallback() {
                // Reports true and leaves the set so the timeout finds nothing pending. The
                // request stays registered: unregistering it would release the network just joined.
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    Log.d(TAG, "Network connected successfully")
                    callback(true)
                    pendingNetworkCallbacks.remove(this)
                }

                // The system gave up on the request; false is reported and the callback is
                // removed.
                override fun onUnavailable() {
                    super.onUnavailable()
                    Log.e(TAG, "Network connection failed - unavailable")
                    callback(false)
                    cleanup()
                }

                // Loss only unregisters and leaves the set, without calling the caller's
                // callback; after that the timeout does nothing either.
                override fun onLost(network: Network) {
                    super.onLost(network)
                    Log.w(TAG, "Network connection lost")
                    cleanup()
                }

                private fun cleanup() {
                    try {
                        pendingNetworkCallbacks.remove(this)
                        connectivityManager?.unregisterNetworkCallback(this)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error cleaning up network callback", e)
                    }
                }
            }

            pendingNetworkCallbacks.add(networkCallback)
            connectivityManager?.requestNetwork(networkRequest, networkCallback)

            // Set timeout
            Handler(Looper.getMainLooper()).postDelayed({
                // After 30000 ms a request still in the set means none of its handlers ran, so
                // the request is withdrawn and false reported.
                if (pendingNetworkCallbacks.remove(networkCallback)) {
                    Log.w(TAG, "Connection timeout")
                    connectivityManager?.unregisterNetworkCallback(networkCallback)
                    callback(false)
                }
            }, 30000) // 30 second timeout

        } catch (e: Exception) {
            Log.e(TAG, "Error in network request connection", e)
            callback(false)
        }
    }

    /**
     * Returns the SSID without surrounding quotes, e.g. "\"Home\"" becomes Home, or null when
     * there is no info or the lookup throws.
     */
    fun getCurrentNetworkName(context: Context): String? {
        return try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            
            if (wifiInfo?.ssid != null) {
                wifiInfo.ssid.replace("\"", "")
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting current network name", e)
            null
        }
    }

    /**
     * Passes the system's disconnect result straight to the callback; false on exception.
     */
    fun disconnectFromNetwork(context: Context, callback: (Boolean) -> Unit) {
        try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val result = wifiManager.disconnect()
            Log.d(TAG, "Disconnect result: $result")
            callback(result)
        } catch (e: Exception) {
            Log.e(TAG, "Error disconnecting from network", e)
            callback(false)
        }
    }

    private fun hasLocationPermission(context: Context): Boolean {
        // Either fine or coarse location permission counts as enough for scanning.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
               ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }
}
