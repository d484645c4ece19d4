/*
 * Shows a car-screen list of six hazard types and turns a tap into a traffic report. Each row's
 * click listener passes a fixed uppercase type string to submitTrafficReport. That method reads
 * the snapped position and heading from the NavigationScreen passed in, sends the report through
 * AndroidAutoChannel and adds the same point to that screen's user-reported POIs. It then pops
 * this screen. The NavigationScreen instance is the only shared state: it supplies the position
 * and also receives the new POI.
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
 * Screen for reporting traffic hazards
 */
class TrafficReportScreen(
    carContext: CarContext,
    private val navigationScreen: NavigationScreen
) : Screen(carContext) {

    /**
     * TAG is the single log tag for every message this screen writes, including the per-row
     * selection logs.
     */
    companion object {
        private const val TAG = "TrafficReportScreen"
    }

    /**
     * The car host calls this whenever it needs the template, and the list is rebuilt from scratch
     * each time. Rows appear in the order they are added, and no row holds state between builds.
     */
    override fun onGetTemplate(): Template {
        Log.d(TAG, "onGetTemplate: Building hazard report list")

        // Every row follows the same pattern: a title, an icon loaded from a drawable resource,
        // and a listener that logs and submits one type string.
        val listBuilder = ItemList.Builder()

        // Speed Camera (Fixed)
        listBuilder.addItem(
            Row.Builder()
                .setTitle("Speed Camera")
                .setImage(
                    CarIcon.Builder(
                        IconCompat.createWithResource(
                            carContext,
                            R.drawable.ic_traffic_fixed_camera
                        )
                    ).build(),
                    Row.IMAGE_TYPE_ICON
                )
                .setOnClickListener {
                    Log.d(TAG, "Selected hazard type: CAMERA")
                    // The string sent is not the row title. For example, the "Speed Camera" row
                    // submits "CAMERA", and that string goes to both the channel and the POI list.
                    submitTrafficReport("CAMERA")
                }
                .build()
        )

        // Accident
        listBuilder.addItem(
            Row.Builder()
                .setTitle("Accident")
                .setImage(
                    CarIcon.Builder(
                        IconCompat.createWithResource(
                            carContext,
                            R.drawable.ic_traffic_accident
                        )
                    ).build(),
                    Row.IMAGE_TYPE_ICON
                )
                .setOnClickListener {
                    Log.d(TAG, "Selected hazard type: ACCIDENT")
                    submitTrafficReport("ACCIDENT")
                }
                .build()
        )

        // Hazard
        listBuilder.addItem(
            Row.Builder()
                .setTitle("Hazard")
                .setImage(
                    CarIcon.Builder(
                        IconCompat.createWithResource(
                            carContext,
                            R.drawable.ic_traffic_hazard
                        )
                    ).build(),
                    Row.IMAGE_TYPE_ICON
                )
                .setOnClickListener {
                    Log.d(TAG, "Selected hazard type: HAZARD")
                    submitTrafficReport("HAZARD")
                }
                .build()
        )

        // Heavy Traffic
        listBuilder.addItem(
            Row.Builder()
                .setTitle("Heavy Traffic")
                .setImage(
                    CarIcon.Builder(
                        IconCompat.createWithResource(
                            carContext,
                            R.drawable.ic_traffic_road_closure
                        )
                    ).build(),
                    Row.IMAGE_TYPE_ICON
                )
                .setOnClickListener {
                    Log.d(TAG, "Selected hazard type: TRAFFIC")
                    // The "Heavy Traffic" row submits "TRAFFIC" and uses the road-closure drawable
                    // as its icon.
                    submitTrafficReport("TRAFFIC")
                }
                .build()
        )

        // Roadwork
        listBuilder.addItem(
            Row.Builder()
                .setTitle("Roadwork")
                .setImage(
                    CarIcon.Builder(
                        IconCompat.createWithResource(
                            carContext,
                            R.drawable.ic_traffic_construction
                        )
                    ).build(),
                    Row.IMAGE_TYPE_ICON
                )
                .setOnClickListener {
                    Log.d(TAG, "Selected hazard type: ROADWORK")
                    submitTrafficReport("ROADWORK")
                }
                .build()
        )

        // Weather Hazard
        listBuilder.addItem(
            Row.Builder()
                .setTitle("Weather Hazard")
                .setImage(
                    CarIcon.Builder(
                        IconCompat.createWithResource(
                            carContext,
                            R.drawable.ic_traffic_weather_hazard
                        )
                    ).build(),
                    Row.IMAGE_TYPE_ICON
                )
                .setOnClickListener {
                    Log.d(TAG, "Selected hazard type: WEATHER")
                    submitTrafficReport("WEATHER")
                }
                .build()
        )

        // The BACK header action lets the driver leave the list without choosing a row, so no
        // report is sent on that path.
        return ListTemplate.Builder()
            .setSingleList(listBuilder.build())
            .setTitle("Report Hazard")
            .setHeaderAction(Action.BACK)
            .build()
    }

    /**
     * Submit a traffic report via AndroidAutoChannel, using the snapped position.
     */
    private fun submitTrafficReport(type: String) {
        // Position and heading are read at tap time, not when the list was built, so the report
        // reflects where the car is when a row is chosen.
        val snappedPosition = navigationScreen.getSnappedPosition()
        val heading = navigationScreen.getCurrentHeading()

        // Only the snapped coordinates are submitted. The original coordinates and the distance to
        // the route appear only in the log when wasSnapped is true.
        val lat = snappedPosition.snappedLat
        val lng = snappedPosition.snappedLng

        Log.d(TAG, "Submitting hazard report: type=$type, snappedLat=$lat, snappedLng=$lng, heading=$heading, wasSnapped=${snappedPosition.wasSnapped}")
        // The original values are logged only when snapping actually moved the point, which keeps
        // the log short for points already on the route.
        if (snappedPosition.wasSnapped) {
            Log.d(TAG, "  Original position was: (${snappedPosition.originalLat}, ${snappedPosition.originalLng}), distance to route: ${snappedPosition.distanceToRoute}m")
        }

        // Submit the traffic report via AndroidAutoChannel
        AndroidAutoChannel.submitTrafficReport(
            type = type,
            latitude = lat,
            longitude = lng,
            heading = heading
        )

        // Also add it to the navigation screen's POIs
        navigationScreen.addUserReportedPOI(
            type = type,
            latitude = lat,
            longitude = lng,
            heading = heading
        )

        // Return to navigation screen
        screenManager.pop()
    }
}
