/*
 * Tests the shared navigation state object through a full cycle: start with a route, progress
 * updates, pause and resume, stop, and clear. It also checks the route summary text and the debug
 * text. Because getInstance always hands back the same object, setUp and tearDown clear it and pin
 * the default locale to US around each test. That keeps decimal formatting fixed and stops state
 * leaking from one test into the next. The start helper always supplies a two-point route with two
 * instructions, so tests vary only the distance and the duration.
 */
package org.alvavik.alvavik

import java.util.Locale
import org.alvavik.alvavik.auto.NavigationStateManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationStateManagerTest {
    private val state = NavigationStateManager.getInstance()
    private val locale = Locale.getDefault()

    @Before fun setUp() { state.clearState(); Locale.setDefault(Locale.US) }
    @After fun tearDown() { state.clearState(); Locale.setDefault(locale) }

    private fun start(meters: Double = 8500.0, seconds: Long = 1830) = state.startNavigation(
        "Home", 52.5, 13.4, listOf(52.4 to 13.3, 52.5 to 13.4), listOf("Head north", "Arrive"), meters, seconds)

    private fun assertCleared() {
        assertFalse(state.isNavigating)
        assertFalse(state.hasStoredState())
        assertNull(state.currentStepText); assertNull(state.currentManeuverType)
        assertNull(state.distanceRemaining); assertNull(state.timeRemaining)
        assertFalse("resume needs a stored route", state.resumeNavigation())
    }

    @Test
    fun startProgressPauseResumeStopAndClear() {
        assertSame(state, NavigationStateManager.getInstance())
        start()
        assertTrue(state.isNavigating)
        assertEquals("Home", state.currentNavigationData!!.destination)
        assertEquals(2, state.currentNavigationData!!.routeCoordinates.size)

        state.updateNavigationProgress("Turn left", 7, 420.5, 90_999)
        assertEquals("Turn left", state.currentStepText)
        assertEquals(7, state.currentManeuverType)
        assertEquals(420.5, state.distanceRemaining!!, 0.0)
        assertEquals("milliseconds truncate to whole seconds", 90L, state.timeRemaining)

        // Pausing drops the navigating flag but keeps the route and the last step. That kept data
        // is what lets resume succeed here, while it fails after stop or clear.
        state.pauseNavigation()
        assertFalse(state.isNavigating)
        assertTrue(state.hasStoredState())
        assertEquals("Turn left", state.currentStepText)
        assertTrue(state.resumeNavigation())
        assertTrue(state.isNavigating)

        state.stopNavigation()
        assertCleared()

        start(); state.updateNavigationProgress("Go", 1, 10.0, 1_000)
        state.clearState()
        assertCleared()
    }

    @Test
    fun routeSummaryBelowAndAboveTenKilometres() {
        assertNull(state.getRouteSummary())
        start(8500.0, 1830)
        assertEquals("8.5 km • 30 min", state.getRouteSummary())
        // The three cases show how the summary is built. 8500 m gives "8.5 km". 9960 m gives "10.0
        // km", so it still takes the one-decimal form because 9960 m is below ten kilometres.
        // 12400 m drops the decimal. 1830 s gives 30 min and 3659 s gives 60 min, so minutes are
        // truncated, not rounded.
        start(9960.0, 600)
        assertEquals("10.0 km • 10 min", state.getRouteSummary())
        start(12_400.0, 3_659)
        assertEquals("12 km • 60 min", state.getRouteSummary())
    }

    @Test
    fun debugText() {
        assertEquals("NavigationState: isNavigating=false, hasData=false, ", state.getStateDebugInfo())
        start()
        assertEquals("NavigationState: isNavigating=true, hasData=true, destination=Home, points=2, instructions=2",
            state.getStateDebugInfo())
    }
}
