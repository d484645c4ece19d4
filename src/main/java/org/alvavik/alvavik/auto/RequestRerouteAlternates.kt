package org.alvavik.alvavik.auto

/**
 * Request a route with alternate paths from the current position.
 */
internal suspend fun NavigationScreen.requestRerouteAlternates(destLat: Double, destLng: Double, currentBearing: Double?) = routeService.calculateRouteWithAlternates(
    currentLatitude, currentLongitude,
    destLat, destLng,
    currentTransportationMode,
    currentBearing  // Current bearing
)
