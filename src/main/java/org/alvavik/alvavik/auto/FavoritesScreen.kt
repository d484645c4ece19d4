/*
 * Shows the user's saved places as a list on the car screen and starts navigation to the one
 * picked. On creation it registers itself with AndroidAutoChannel and asks for the places, and it
 * shows a loading template until updateSavedPlaces or onFetchError answers. Either call stores the
 * result, clears the loading flag and invalidates, so the host asks for a new template. Picking a
 * row pops this screen and hands the place to the NavigationScreen.
 */
package org.alvavik.alvavik.auto

import android.util.Log
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarIcon
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat
import org.alvavik.alvavik.R

/**
 * Screen for selecting from saved favorites and navigating to them.
 */
class FavoritesScreen(
    carContext: CarContext,
    private val navigationScreen: NavigationScreen
) : Screen(carContext) {

    companion object {
        private const val TAG = "FavoritesScreen"
        /**
         * At most this many rows are built, so with ten saved places only the first six in
         * received order appear.
         */
        private const val MAX_ITEMS = 6
    }

    data class SavedPlace(
        val id: String,
        val name: String,
        val address: String,
        val latitude: Double,
        val longitude: Double,
        val type: String = "other"
    )

    private var savedPlaces: List<SavedPlace> = emptyList()
    /**
     * This starts true, so the first template, built before any reply arrives, is the loading one.
     */
    private var isLoading: Boolean = true

    init {
        // Register this screen with the channel handler
        AndroidAutoChannel.setFavoritesScreen(this)
        // Request saved places from Flutter
        requestSavedPlaces()
    }

    override fun onGetTemplate(): Template {
        Log.d(TAG, "onGetTemplate: places=${savedPlaces.size}, loading=$isLoading")

        // Show loading state
        if (isLoading) {
            // While loading, nothing else is checked. The list and empty states are reached only
            // after a reply has cleared isLoading.
            return ListTemplate.Builder()
                .setTitle("Favorites")
                .setHeaderAction(Action.BACK)
                .setLoading(true)
                .build()
        }

        // Show empty state
        if (savedPlaces.isEmpty()) {
            // An empty reply and a fetch error look the same here, because onFetchError also
            // leaves the list empty.
            return ListTemplate.Builder()
                .setTitle("Favorites")
                .setHeaderAction(Action.BACK)
                .setSingleList(
                    ItemList.Builder()
                        .setNoItemsMessage("No saved places yet.\nAdd favorites in the AlvaVik app.")
                        .build()
                )
                .build()
        }

        val listBuilder = ItemList.Builder()

        // Places are shown as received, duplicates included. The type is lowercased first, so
        // "Home" or "HOME" gets the home icon, while "other", the default, and any unknown type
        // get the bookmark icon.
        savedPlaces.take(MAX_ITEMS).forEach { place ->
            val itemBuilder = Row.Builder()
                .setTitle(place.name)
                .addText(place.address)
                .setOnClickListener {
                    Log.d(TAG, "Selected: ${place.name} at (${place.latitude}, ${place.longitude})")
                    navigateToPlace(place)
                }

            // Set icon based on type
            when (place.type.lowercase()) {
                "home" -> itemBuilder.setImage(
                    CarIcon.Builder(
                        IconCompat.createWithResource(
                            carContext,
                            android.R.drawable.ic_menu_myplaces
                        )
                    ).build(),
                    Row.IMAGE_TYPE_ICON
                )
                "work" -> itemBuilder.setImage(
                    CarIcon.Builder(
                        IconCompat.createWithResource(
                            carContext,
                            android.R.drawable.ic_menu_agenda
                        )
                    ).build(),
                    Row.IMAGE_TYPE_ICON
                )
                else -> itemBuilder.setImage(
                    CarIcon.Builder(
                        IconCompat.createWithResource(
                            carContext,
                            R.drawable.ic_bookmark
                        )
                    ).build(),
                    Row.IMAGE_TYPE_ICON
                )
            }

            listBuilder.addItem(itemBuilder.build())
        }

        return ListTemplate.Builder()
            .setTitle("Favorites")
            .setHeaderAction(Action.BACK)
            .setSingleList(listBuilder.build())
            .build()
    }

    private fun requestSavedPlaces() {
        Log.d(TAG, "requestSavedPlaces: requesting from Flutter")
        AndroidAutoChannel.requestSavedPlaces()
    }

    private fun navigateToPlace(place: SavedPlace) {
        Log.d(TAG, "navigateToPlace: ${place.name}")
        try {
            // The screen is popped before navigation starts. An exception in either step is logged
            // and dropped, and if the pop succeeded the favorites list is already gone.
            screenManager.pop()
            navigationScreen.navigateToDestination(place.name, place.latitude, place.longitude)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to navigate to place: ${e.message}")
        }
    }

    fun updateSavedPlaces(places: List<SavedPlace>) {
        Log.d(TAG, "updateSavedPlaces: ${places.size} places received")
        // The list is replaced as a whole rather than merged, and an empty list leads to the
        // no-items message.
        savedPlaces = places
        isLoading = false
        try {
            // invalidate makes the host call onGetTemplate again. A failure there is only logged,
            // so the stored update still stands.
            invalidate()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to invalidate after updating places: ${e.message}")
        }
    }

    fun onFetchError(error: String) {
        Log.e(TAG, "Error fetching saved places: $error")
        // Clearing the list turns a failed fetch into the empty state rather than an endless
        // loading spinner.
        savedPlaces = emptyList()
        isLoading = false
        try {
            invalidate()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to invalidate after fetch error: ${e.message}")
        }
    }
}
