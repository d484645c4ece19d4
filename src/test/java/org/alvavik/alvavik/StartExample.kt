/*
 * The app's start here (README: mvn -B test -Dtest=StartExample): the hosts' part and no more. Android
 * (Robolectric) starts MainActivity and binds NavigationCarAppService, the testing car host opens a session
 * and its first screen and gives it a surface, the Dart side listens on the channel, and the loopback routing
 * server answers routes. It prints what the car host shows and what the Dart side received.
 */
package org.alvavik.alvavik

import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarText
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        CarHost().use { host ->
            host.giveSurface()
            println("Car host shows: ${describe(host.template())}")
            println("Dart side received: ${host.dartCalls.map { "${it.method}(${it.arguments ?: ""})" }}")
            println("Dart side asks isConnected: ${host.call("isConnected").value}")
            // The phone reports where the car is, then asks the car to navigate somewhere.
            host.call("updateCurrentLocation", mapOf("latitude" to 51.4416, "longitude" to 5.4697, "speedMps" to 0.0))
            host.call("startNavigation", mapOf("destination" to "Station", "latitude" to 51.4433, "longitude" to 5.4797))
            host.waitFor("a route") { "Navigate to Station" !in describe(host.template()) }
            println("Car host shows: ${describe(host.template())}")
            println("Dart side received (calls per method): ${host.dartCalls.groupingBy { it.method }.eachCount()}")
        }
    }

    private fun describe(template: Template): String {
        val getters = template.javaClass.methods.filter { it.parameterCount == 0 }
        val texts = getters.filter { it.returnType == CarText::class.java }.mapNotNull { it.invoke(template)?.toString() } +
            listOfNotNull((template as? NavigationTemplate)?.navigationInfo.let { it as? RoutingInfo }?.currentStep?.cue?.toString())
        val actions = getters.filter { it.returnType == ActionStrip::class.java }
            .mapNotNull { it.invoke(template) as ActionStrip? }.flatMap { it.actions }
            .map { it.title?.toString() ?: if (it.icon != null) "(icon)" else Action.typeToString(it.type) }
        return "${template.javaClass.simpleName} texts=$texts actions=$actions"
    }
}
