package com.example.smileautomationhelper.v2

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
import org.robolectric.Shadows.shadowOf

/** Reads and clicks an activity's Compose screen as a user sees it, through its semantics tree. */
object ScreenReader {
    fun settle(millis: Long = 100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Runs the main looper until [condition] holds, for background work that posts back to it. */
    fun waitUntil(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            settle(20)
        }
    }

    fun texts(activity: Activity): List<String> =
        nodes(activity).flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    fun isEnabled(activity: Activity, text: String): Boolean =
        button(activity, text).config.getOrNull(SemanticsProperties.Disabled) == null

    fun click(activity: Activity, text: String) {
        button(activity, text).config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    private fun button(activity: Activity, text: String): SemanticsNode = nodes(activity).first { node ->
        SemanticsActions.OnClick in node.config &&
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
    }

    private fun nodes(activity: Activity): List<SemanticsNode> {
        settle()
        val result = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            result.add(node)
            node.children.forEach(::walk)
        }
        walk(composeRoot(activity.window.decorView)!!.semanticsOwner.rootSemanticsNode)
        return result
    }

    private fun composeRoot(view: View): RootForTest? = view as? RootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }
}
