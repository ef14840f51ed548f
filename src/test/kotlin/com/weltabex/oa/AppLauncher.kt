package com.weltabex.oa

import android.content.Context
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ApplicationProvider
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.NotificationMessage
import com.weltabex.oa.push.WorkPush
import com.weltabex.oa.push.WorkPushReceiver
import com.weltabex.oa.stubs.pushNotice
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts the backend stand-in and MainActivity under Robolectric, then takes the steps given in
 * -Dsteps, separated by '|': "type:LABEL=TEXT" types into the field with that label, "click:TEXT"
 * clicks the node with that text (or icon description), "wait:TEXT" waits until the text shows,
 * "pick:FILE" answers the open picker with that file, "push:TYPE=TITLE" has the push service
 * deliver the server's notice to this device, "tap-push" taps the notice shown last, "intent"
 * prints the next activity the app asked to start (a map, the dialer); "location:LAT,LON",
 * "grant:NAME" and "camera" play the device (see README), "server:stop|start" the backend. The texts
 * on the screen are printed at the start and after each step. Not a test: the README's start command
 * runs it.
 */
@RunWith(RobolectricTestRunner::class)
// A current phone's screen: on the default 320x470 dp the end of a lazy list is never composed.
@Config(qualifiers = "w411dp-h891dp")
class AppLauncher {
    @get:Rule
    val app = AppRule()

    @Test
    fun run() {
        app.compose.waitForIdle()
        show("start")
        System.getProperty("steps").orEmpty().split("|").filter { it.isNotBlank() }.forEach { step ->
            val (verb, argument) = step.split(":", limit = 2).let { it[0].trim() to it.getOrElse(1) { "" } }
            when (verb) {
                "type" -> app.type(argument.substringBefore("="), argument.substringAfter("="))
                "click" -> app.click(argument)
                "wait" -> app.waitFor(argument)
                "pick" -> app.pick(File(argument))
                "push" -> push(argument.substringBefore("="), argument.substringAfter("="))
                "tap-push" -> WorkPushReceiver().onNotifyMessageOpened(context, requireNotNull(shown) { "no notice shown" })
                    .also { println("== opened: ${WorkPush.opened.value}") }
                "intent" -> println("== intent: " + shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { "${it.action} ${it.data}" })
                else -> error("unknown step: $step")
            }
            app.compose.waitForIdle()
            show(step)
        }
    }

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private var shown: NotificationMessage? = null

    /** The push service delivers the server's notice about TYPE to this device once it is bound. */
    private fun push(type: String, title: String) {
        var extras: String? = null
        app.compose.waitUntil(15_000) {
            extras = app.backend.server.store.pushNotice(JPushInterface.getRegistrationID(context), type, title)
            extras != null
        }
        val message = NotificationMessage().apply { notificationExtras = extras!! }
        val receiver = WorkPushReceiver()
        if (!receiver.isNeedShowNotification(context, message, null)) return println("== notice not shown")
        receiver.onNotifyMessageArrived(context, message)
        shown = message
        println("== notice shown: $title")
    }

    private fun show(step: String) {
        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[$it]" }
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::collect)
        }
        // A dialog is a root of its own beside the activity's.
        app.compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::collect)
        println("== $step\n" + texts.joinToString("\n") { "  $it" })
    }
}
