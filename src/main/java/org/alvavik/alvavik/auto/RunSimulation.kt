/*
 * Replays route points as simulated location updates at a fixed speed, waiting between points in
 * proportion to the distance to the next one. It stops early when simulation or navigation is
 * switched off, and clears simulation mode once it ends, whether it was stopped or reached the
 * last point.
 */
package org.alvavik.alvavik.auto

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun NavigationScreen.runSimulation(routePoints: List<Pair<Double, Double>>) {
    val simSpeedMps = 8.33f // ~30 km/h
    for (pointIndex in routePoints.indices) {
        if (!isSimulationMode || !isNavigating) break
        val (lat, lng) = routePoints[pointIndex]
        withContext(Dispatchers.Main) {
            updateLocation(lat, lng, simSpeedMps)
        }
        // Wait proportional to distance between points
        if (pointIndex + 1 < routePoints.size) {
            val (nextLat, nextLng) = routePoints[pointIndex + 1]
            val dist = calculateDistanceMeters(lat, lng, nextLat, nextLng)
            // A distance of 83.3 gives 10000 ms, which is capped to 5000.
            val delayMs = (dist / simSpeedMps * 1000).toLong().coerceIn(100, 5000)
            delay(delayMs)
        }
    }
    Log.d("NavigationScreen", "Simulation completed — reached end of route")
    isSimulationMode = false
}
