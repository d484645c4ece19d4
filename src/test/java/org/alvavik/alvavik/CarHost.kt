/*
 * Test host: plays the parts around the app the way they meet it. Robolectric is Android (it starts
 * MainActivity and binds NavigationCarAppService), androidx.car.app's testing library is the car host
 * (session, screen stack, templates, surface, navigation manager), the Flutter stand-in's DartExecutor
 * is the Dart side, and the loopback stand-in servers are the routing and tile servers.
 */
package org.alvavik.alvavik

import android.content.Intent
import android.os.Looper
import java.time.Duration
import androidx.car.app.Screen
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.Template
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.car.app.testing.navigation.TestNavigationManager
import androidx.lifecycle.Lifecycle
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.alvavik.alvavik.auto.AndroidAutoChannel
import org.alvavik.alvavik.auto.NavigationCarAppService
import org.alvavik.alvavik.auto.NavigationScreen
import org.alvavik.alvavik.auto.NavigationSession
import org.alvavik.alvavik.stubs.RoutingServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class CarHost(intent: Intent = Intent()) : AutoCloseable {
    /** A reply the Dart side got for one call. */
    class Reply(val kind: String, val value: Any?, val code: String? = null)

    val routing = RoutingServer().apply { start() }
    val activity: MainActivity
    /** Every call the app sent to the Dart side, in order. */
    val dartCalls = mutableListOf<MethodCall>()
    /** What the Dart side answers to the app's calls, by method name (default: success(null)). */
    val dartAnswers = mutableMapOf<String, Any?>()
    val carContext: TestCarContext
    val session: NavigationSession
    val sessionController: SessionController
    val screen: NavigationScreen

    init {
        System.setProperty("alvavik.valhalla.url", routing.baseUrl)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.flutterEngine.dartExecutor.setDartHandler(AndroidAutoChannel.CHANNEL_NAME) { call, result ->
            synchronized(dartCalls) { dartCalls.add(call) }
            result.success(dartAnswers[call.method])
        }
        val service = Robolectric.buildService(NavigationCarAppService::class.java).create().get()
        session = service.onCreateSession() as NavigationSession
        carContext = TestCarContext.createCarContext(service)
        sessionController = SessionController(session, carContext, intent).moveToState(Lifecycle.State.RESUMED)
        // The screen stack follows the car context's lifecycle, which SessionController leaves alone.
        carContext.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
        screen = screenManager.top as NavigationScreen
        idle()
        template()
    }

    val screenManager: TestScreenManager get() = carContext.getCarService(TestScreenManager::class.java)
    val appManager: TestAppManager get() = carContext.getCarService(TestAppManager::class.java)
    val navigationManager: TestNavigationManager get() = carContext.getCarService(TestNavigationManager::class.java)
    val top: Screen get() = screenManager.top

    /** The template the host gets from the top screen now. */
    fun template(): Template = top.onGetTemplate()

    /** Gives the app the car's map surface, as the host does once the navigation template is shown. */
    fun giveSurface(width: Int = 800, height: Int = 480) {
        advance(600)
        appManager.surfaceCallback!!.onSurfaceAvailable(SurfaceContainer(null, width, height, 160))
        idle()
    }

    /** Calls a method from the Dart side and returns the app's reply. */
    fun call(method: String, arguments: Any? = null): Reply {
        var reply: Reply? = null
        activity.flutterEngine.dartExecutor.sendToPlatform(AndroidAutoChannel.CHANNEL_NAME, method, arguments,
            object : MethodChannel.Result {
                override fun success(result: Any?) { reply = Reply("success", result) }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    reply = Reply("error", errorMessage, errorCode)
                }
                override fun notImplemented() { reply = Reply("notImplemented", null) }
            })
        idle()
        return reply!!
    }

    fun sent(method: String): List<MethodCall> = synchronized(dartCalls) { dartCalls.filter { it.method == method } }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets [ms] of the app's clock pass on the main looper (its delays and timeouts). */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper until [done] holds, for work that goes through the IO dispatcher. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    override fun close() {
        carContext.lifecycleOwner.registry.currentState = Lifecycle.State.DESTROYED
        sessionController.moveToState(Lifecycle.State.DESTROYED)
        idle()
        routing.stop()
    }
}
