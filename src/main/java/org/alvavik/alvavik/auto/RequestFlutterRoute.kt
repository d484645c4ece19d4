package org.alvavik.alvavik.auto

/**
 * Request a route from Flutter with a specific start and destination.
 */
internal suspend fun NavigationScreen.requestFlutterRoute(
    startLat: Double, startLng: Double,
    latitude: Double, longitude: Double
) = routeService.calculateRouteWithAlternates(startLat, startLng, latitude, longitude, currentTransportationMode)
