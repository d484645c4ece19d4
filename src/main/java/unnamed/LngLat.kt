/*
 * A longitude and latitude pair that converts to and from a two-element list, with longitude
 * first.
 */
package unnamed

data class LngLat (
    val lng: Double,
    val lat: Double
)
{
    companion object {
        /**
         * Throws if the list has fewer than two items or if either item is not a Double.
         */
        fun fromList(pigeonVar_list: List<Any?>): LngLat {
            val lng = pigeonVar_list[0] as Double
            val lat = pigeonVar_list[1] as Double
            return LngLat(lng, lat)
        }
    }
    fun toList(): List<Any?> {
        return listOf(
            lng,
            lat,
        )
    }
}
