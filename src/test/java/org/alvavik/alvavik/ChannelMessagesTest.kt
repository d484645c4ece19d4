/*
 * Checks under Robolectric that the point, bounds and camera messages each turn into a list in a
 * fixed field order, and that fromList rebuilds an equal object from that list. The camera's list
 * holds the point object itself, not its two numbers.
 */
package org.alvavik.alvavik

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.LngLat
import unnamed.LngLatBounds
import unnamed.MapCamera

@RunWith(RobolectricTestRunner::class)
class ChannelMessagesTest {
    /** Each message class writes and reads its list in the documented order (lng first; west, east, south, north). */
    @Test
    fun messagesConvertToAndFromListsInOrder() {
        val point = LngLat(13.4, 52.5)
        assertEquals(listOf(13.4, 52.5), point.toList())
        assertEquals(point, LngLat.fromList(listOf(13.4, 52.5)))

        // The four values are distinct and ascending, so any swap in the written or read order
        // shows up as a mismatch.
        val bounds = LngLatBounds(longitudeWest = 1.0, longitudeEast = 2.0, latitudeSouth = 3.0, latitudeNorth = 4.0)
        assertEquals(listOf(1.0, 2.0, 3.0, 4.0), bounds.toList())
        assertEquals(bounds, LngLatBounds.fromList(listOf(1.0, 2.0, 3.0, 4.0)))

        val camera = MapCamera(point, zoom = 14.0, pitch = 30.0, bearing = 90.0)
        assertEquals(listOf(point, 14.0, 30.0, 90.0), camera.toList())
        assertEquals(camera, MapCamera.fromList(listOf(point, 14.0, 30.0, 90.0)))
    }
}
