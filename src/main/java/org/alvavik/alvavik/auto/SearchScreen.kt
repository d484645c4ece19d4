/*
 * Runs a place search on the car screen. Typed or submitted text goes through performSearch to
 * AndroidAutoChannel.searchPlaces. Answers come back through updateSearchResults or onSearchError,
 * which set searchResults and isLoading and then invalidate. onGetTemplate rebuilds the
 * SearchTemplate from that state. The constructor registers the screen with AndroidAutoChannel,
 * and when given an initial query of at least two characters it searches a simplified form of it
 * at once. Picking a row pops this screen and passes the place to
 * navigationScreen.navigateToDestination.
 */
package org.alvavik.alvavik.auto

import android.util.Log
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.Template

/**
 * Search screen for Android Auto - allows user to search for destinations
 *
 * For address command flow: initialQuery is provided and search results are shown automatically
 */
class SearchScreen(
    carContext: CarContext,
    private val navigationScreen: NavigationScreen,
    private val initialQuery: String = ""
) : Screen(carContext) {

    companion object {
        private const val TAG = "SearchScreen"
        /**
         * Only the first six results become rows; any further entries stay in searchResults but
         * are not shown.
         */
        private const val MAX_RESULTS = 6
    }

    private var searchResults: List<SearchResult> = emptyList()
    /**
     * Set by performSearch and cleared by updateSearchResults or onSearchError. onGetTemplate
     * shows loading only when there are no results to list, so earlier results stay visible during
     * a new search.
     */
    private var isLoading = false
    // Initialize with the provided query (from address command) or empty
    private var currentQuery = initialQuery
    // Track whether initial query has been used (to skip first onSearchTextChanged callback)
    private var skipNextSearchTextChanged = initialQuery.isNotEmpty()

    init {
        // Register this screen with AndroidAutoChannel
        AndroidAutoChannel.setSearchScreen(this)

        // If there's an initial query from address command, search for it immediately
        if (initialQuery.length >= 2) {
            // Only the search uses the simplified text. currentQuery keeps the full initial query,
            // so the search box and the no-results message show the unsimplified text.
            val simplifiedQuery = simplifyAddressQuery(initialQuery)
            Log.d(TAG, "Auto-searching initial query: '$initialQuery' → simplified: '$simplifiedQuery'")
            performSearch(simplifiedQuery)
        }
    }

    override fun onGetTemplate(): Template {
        Log.d(TAG, "onGetTemplate: query='$currentQuery', results=${searchResults.size}, loading=$isLoading")

        val searchCallback = object : SearchTemplate.SearchCallback {
            override fun onSearchTextChanged(searchText: String) {
                Log.d(TAG, "onSearchTextChanged: '$searchText', skip=$skipNextSearchTextChanged")
                // Skip the first callback if we already have an initial query (from address command)
                if (skipNextSearchTextChanged) {
                    skipNextSearchTextChanged = false
                    return
                }
                currentQuery = searchText
                // Below two characters no search is sent and the list is emptied; currentQuery was
                // updated first, so onGetTemplate sees the short query.
                if (searchText.length >= 2) {
                    performSearch(searchText)
                } else {
                    // Clear results if query is too short
                    searchResults = emptyList()
                    // A failed invalidate is only logged; the state changes above remain.
                    try {
                        invalidate()
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to invalidate after clearing results: ${e.message}")
                    }
                }
            }

            // Any non-empty submission is searched, including a single character that
            // onSearchTextChanged would not search.
            override fun onSearchSubmitted(searchText: String) {
                Log.d(TAG, "onSearchSubmitted: '$searchText'")
                currentQuery = searchText
                if (searchText.isNotEmpty()) {
                    performSearch(searchText)
                }
            }
        }

        // The builder is filled in a fixed order of precedence: result rows if any, else a loading
        // indicator, else a no-results message for queries of two or more characters, else no list
        // at all.
        val templateBuilder = SearchTemplate.Builder(searchCallback)
            .setHeaderAction(Action.BACK)
            .setShowKeyboardByDefault(true)
            .setInitialSearchText(currentQuery)
            .setSearchHint("Search for a place")

        // Set results or loading state
        if (searchResults.isNotEmpty()) {
            val listBuilder = ItemList.Builder()

            // Each row's click listener captures its own result, so selection needs no index
            // lookup.
            for (result in searchResults.take(MAX_RESULTS)) {
                listBuilder.addItem(
                    Row.Builder()
                        .setTitle(result.name)
                        .addText(result.address)
                        .setOnClickListener {
                            Log.d(TAG, "Selected: ${result.name} at (${result.latitude}, ${result.longitude})")
                            navigateToResult(result)
                        }
                        .build()
                )
            }

            templateBuilder.setItemList(listBuilder.build())
        } else if (isLoading) {
            templateBuilder.setLoading(true)
        } else if (currentQuery.length >= 2) {
            // Show no results message
            val emptyList = ItemList.Builder()
                .setNoItemsMessage("No results found for '$currentQuery'")
                .build()
            // Shown only when there are no results, no search is pending and the query has at
            // least two characters.
            templateBuilder.setItemList(emptyList)
        }

        return templateBuilder.build()
    }

    /**
     * Simplify an address query by keeping only essential parts.
     */
    private fun simplifyAddressQuery(address: String): String {
        // Split by comma and take meaningful parts (not the last one which is usually country)
        val parts = address.split(",").map { it.trim() }.filter { it.isNotEmpty() }

        // If we have a structured address (3+ parts), drop the last part
        val searchParts = if (parts.size >= 3) {
            // For example, "1 High Street, 1234 Town, Country" has three parts, so the last one is
            // dropped. The filter below then removes "1234 Town", leaving "1 High Street".
            parts.dropLast(1) // Remove country
        } else {
            parts
        }

        // Remove parts starting with a postcode (4+ digits)
        val cleaned = searchParts.filter { part ->
            !part.matches(Regex("^\\d{4,}\\s*.*")) // Skip postcodes
        }

        // Join remaining parts
        val result = cleaned.joinToString(" ").trim()

        // Return simplified query or original if simplification produces too short a result
        return if (result.length >= 2) result else address
    }

    private fun performSearch(query: String) {
        Log.d(TAG, "performSearch: '$query'")
        // The old results are not cleared, so onGetTemplate keeps listing them while this search
        // is pending.
        isLoading = true
        try {
            invalidate()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to invalidate before search: ${e.message}")
        }

        // Nothing is returned here; the answer arrives later through updateSearchResults or
        // onSearchError.
        AndroidAutoChannel.searchPlaces(query)
    }

    private fun navigateToResult(result: SearchResult) {
        Log.d(TAG, "navigateToResult: ${result.name}")

        // Pop the search screen
        try {
            // The screen is popped before navigation is requested. If pop throws,
            // navigateToDestination is skipped, and a failure in either call is only logged.
            screenManager.pop()

            // Notify the navigation screen to start navigation to this destination
            navigationScreen.navigateToDestination(
                result.name,
                result.latitude,
                result.longitude
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to navigate to result: ${e.message}")
        }
    }

    /**
     * Called from AndroidAutoChannel when search results are received
     */
    fun updateSearchResults(results: List<SearchResult>) {
        Log.d(TAG, "updateSearchResults: ${results.size} results")
        // The new list fully replaces the old one. An empty list with a query of two or more
        // characters produces the no-results message.
        searchResults = results
        isLoading = false
        try {
            invalidate()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to invalidate after receiving results: ${e.message}")
        }
    }

    /**
     * Called from AndroidAutoChannel when search fails
     */
    fun onSearchError(error: String) {
        Log.e(TAG, "Search error: $error")
        // Clearing the list makes onGetTemplate show the ordinary no-results message for queries
        // of two or more characters; the error text itself is only logged.
        searchResults = emptyList()
        isLoading = false
        try {
            invalidate()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to invalidate after search error: ${e.message}")
        }
    }

    /**
     * Search result data class
     */
    data class SearchResult(
        val name: String,
        val address: String,
        val latitude: Double,
        val longitude: Double
    )
}
