/*
 * Asks the route service for a route from the current position to the given destination.
 */
package org.alvavik.alvavik.auto

internal suspend fun NavigationScreen.requestRoute(destLat: Double, destLng: Double): ValhallaRouteService.RouteResult? {
    return routeService.calculateRoute(currentLatitude, currentLongitude, destLat, destLng, currentTransportationMode)
}
