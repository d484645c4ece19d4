package org.alvavik.alvavik.auto

/**
 * Request a route to a POI location.
 */
internal suspend fun NavigationScreen.requestPoiRoute(latitude: Double, longitude: Double) = routeService.calculateRouteWithAlternates(
    currentLatitude, currentLongitude,
    latitude, longitude,
    currentTransportationMode
)
