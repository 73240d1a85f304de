/*
 * Test helpers that run the app under Robolectric and drive Compose screens through their
 * semantics tree. Time moves only when settle advances the paused main looper, so every read and
 * click settles first. waitUntil also sleeps in real time, so background threads can finish and
 * post back.
 */
package com.example.smileautomationhelper.v2

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android would under Robolectric (MainActivity from the launcher intent, the
 * accessibility service created and connected) and reads and clicks a Compose screen as a user
 * sees it, through its semantics tree.
 */
object AppDriver {
    /** MainActivity from the launcher intent, once its start-up update check has finished. */
    fun launchMain(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // setup runs create, start and resume, so the first composition has already happened.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Throws "timed out" after 15 seconds if the button never becomes enabled.
        waitUntil { isEnabled(activity, MainActivityUiText.BUTTON_CHECK_UPDATE) }
        return activity
    }

    fun startService(): AutomationAccessibilityService {
        // setupService runs onCreate but does not connect the service.
        val service = Robolectric.setupService(AutomationAccessibilityService::class.java)
        // onServiceConnected is protected, so it goes through callProtected. Invoking the
        // base-class Method still runs the service's override, by virtual dispatch.
        callProtected(service, "onServiceConnected")
        return service
    }

    /** Calls what Android calls on an AccessibilityService and the class keeps protected. */
    fun callProtected(service: AccessibilityService, name: String, vararg args: Any): Any? =
        AccessibilityService::class.java.declaredMethods.first { it.name == name && it.parameterCount == args.size }
            .apply { isAccessible = true }
            .invoke(service, *args)

    fun settle(millis: Long = 100) {
        // Advances the paused main looper's clock by millis and runs the tasks that fall due;
        // SystemClock.uptimeMillis, which the engine reads, moves with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Runs the main looper until [condition] holds, for background work that posts back to it. */
    fun waitUntil(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            // check throws IllegalStateException once the real-time limit has passed.
            check(System.currentTimeMillis() < end) { "timed out" }
            // The real sleep lets worker threads progress; settle then runs what they posted.
            Thread.sleep(20)
            settle(20)
        }
    }

    /**
     * A node with several texts contributes each one; nodes without text contribute nothing.
     */
    fun texts(activity: Activity): List<String> =
        nodes(activity).flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** The labels of the clickable nodes, in screen order. */
    fun buttons(activity: Activity): List<String> = nodes(activity)
        .filter { SemanticsActions.OnClick in it.config }
        .map { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ") { it.text } }

    /**
     * Enabled means the node has no Disabled property. The lookup throws if no clickable node has
     * this exact label.
     */
    fun isEnabled(activity: Activity, text: String): Boolean =
        button(activity, text).config.getOrNull(SemanticsProperties.Disabled) == null

    fun click(activity: Activity, text: String) {
        // Runs the node's click action directly, without a touch event, then settles so its
        // effects are composed.
        button(activity, text).config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /**
     * Exact match against any one of the node's texts; the first such node in tree order wins.
     */
    private fun button(activity: Activity, text: String): SemanticsNode = nodes(activity).first { node ->
        SemanticsActions.OnClick in node.config &&
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
    }

    private fun nodes(activity: Activity): List<SemanticsNode> {
        // Settles first, so pending recomposition shows in the tree.
        settle()
        val result = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            result.add(node)
            node.children.forEach(::walk)
        }
        walk(composeRoot(activity.window.decorView)!!.semanticsOwner.rootSemanticsNode)
        return result
    }

    /**
     * Depth-first search of the view tree for the first view that is a Compose root.
     */
    private fun composeRoot(view: View): RootForTest? = view as? RootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }
}
