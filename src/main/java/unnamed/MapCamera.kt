/*
 * A camera state made of a center point, zoom, pitch and bearing, stored as a four-element list.
 */
package unnamed

data class MapCamera (
    val center: LngLat,
    val zoom: Double,
    val pitch: Double,
    val bearing: Double
)
{
    companion object {
        fun fromList(pigeonVar_list: List<Any?>): MapCamera {
            // Index 0 must already be an LngLat object, not a nested list. Otherwise the cast
            // throws.
            val center = pigeonVar_list[0] as LngLat
            val zoom = pigeonVar_list[1] as Double
            val pitch = pigeonVar_list[2] as Double
            val bearing = pigeonVar_list[3] as Double
            return MapCamera(center, zoom, pitch, bearing)
        }
    }
    fun toList(): List<Any?> {
        return listOf(
            center,
            zoom,
            pitch,
            bearing,
        )
    }
}
