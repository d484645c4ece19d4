/*
 * The app's start here (README: mvn -B test -Dtest=StartExample): the hosts' part and no more. Android
 * (Robolectric) starts MainActivity and binds NavigationCarAppService, the testing car host opens a session
 * and its first screen and gives it a surface, the Dart side listens on the channel, and the loopback routing
 * server answers routes. It prints what the car host shows and what the Dart side received.
 */
package org.alvavik.alvavik

import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.Template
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
        }
    }

    private fun describe(template: Template): String {
        val strips = template.javaClass.methods
            .filter { it.parameterCount == 0 && it.returnType == ActionStrip::class.java }
            .mapNotNull { it.invoke(template) as ActionStrip? }
        val actions = strips.flatMap { it.actions }.map { it.title?.toString() ?: if (it.icon != null) "(icon)" else Action.typeToString(it.type) }
        return "${template.javaClass.simpleName} actions=$actions"
    }
}
