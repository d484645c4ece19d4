/*
 * A rectangle of longitude and latitude edges that converts to and from a four-element list.
 */
package unnamed

data class LngLatBounds (
    val longitudeWest: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val latitudeNorth: Double
)
{
    companion object {
        /**
         * The index order is west, east, south, north. toList writes the same order, so
         * fromList(b.toList()) equals b.
         */
        fun fromList(pigeonVar_list: List<Any?>): LngLatBounds {
            val longitudeWest = pigeonVar_list[0] as Double
            val longitudeEast = pigeonVar_list[1] as Double
            val latitudeSouth = pigeonVar_list[2] as Double
            val latitudeNorth = pigeonVar_list[3] as Double
            return LngLatBounds(longitudeWest, longitudeEast, latitudeSouth, latitudeNorth)
        }
    }
    fun toList(): List<Any?> {
        return listOf(
            longitudeWest,
            longitudeEast,
            latitudeSouth,
            latitudeNorth,
        )
    }
}
