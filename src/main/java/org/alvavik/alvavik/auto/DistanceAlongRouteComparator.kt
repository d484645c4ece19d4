/*
 * Orders route POIs in ascending order of their distance along the route, so nearer ones sort
 * first.
 */
package org.alvavik.alvavik.auto

internal class DistanceAlongRouteComparator : Comparator<NavigationScreen.POIOnRoute> {
    override fun compare(a: NavigationScreen.POIOnRoute, b: NavigationScreen.POIOnRoute): Int =
        a.distanceAlongRoute.compareTo(b.distanceAlongRoute)
}
