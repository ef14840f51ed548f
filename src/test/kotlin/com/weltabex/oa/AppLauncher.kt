package com.weltabex.oa

import android.content.Context
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.NotificationMessage
import com.weltabex.oa.push.WorkPush
import com.weltabex.oa.push.WorkPushReceiver
import com.weltabex.oa.stubs.pushNotice
import java.io.File
import androidx.lifecycle.ViewModelProvider
import com.weltabex.oa.update.ApkSigners
import com.weltabex.oa.update.AppUpdateViewModel
import com.weltabex.oa.update.UpdateDevice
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
 * clicks the node with that text (or icon description), "wait:TEXT" waits until the text shows
 * (looking down the screen's list for it),
 * "scroll:TEXT" scrolls the screen's list until that text is in view,
 * "pick:FILE" answers the open picker with that file, "video:FILE=SECONDS" has the media framework
 * read that file (and then each compressed one) as a video of that length, "push:TYPE=TITLE" has
 * the push service deliver the server's notice to this device, "tap-push" taps the notice shown last (the activities
 * the app starts, a map or the dialer, are printed too); "location:LAT,LON",
 * "grant:NAME" and "camera" play the device (see README), "server:stop|start" the backend. The
 * device's part of the in-app update: -Dsigned installs the app signed with the update key;
 * "allow-install" allows it to install apps, "back" comes back from another screen, "restart" kills
 * the process and starts the app again, "check" is the manual update check (LocalUpdateCheck). The
 * texts on the screen (and, in brackets, the descriptions of images and icons) are printed at the
 * start and after each step. Not a test: the README's start
 * command runs it.
 */
@RunWith(RobolectricTestRunner::class)
// A phone's screen: on the default 320x470 dp the end of a lazy list is never composed. It is as
// narrow as the default, so that the video trim dialog settles (see SheetTest).
@Config(qualifiers = "w320dp-h891dp", shadows = [ApkSigners::class])
class AppLauncher {
    @get:Rule(order = 0)
    val device = UpdateDevice(signed = System.getProperty("signed") != null)

    @get:Rule(order = 1)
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
                // A lazy list composes only the rows in view, so the screen's list is looked down for
                // the text, as a person would: under a photo, a new sheet's video row is out of view.
                "wait" -> app.compose.waitUntil(15_000) {
                    app.compose.onAllNodes(hasText(argument) or hasContentDescription(argument)).fetchSemanticsNodes().isNotEmpty() ||
                        runCatching { app.compose.onNode(hasScrollAction()).performScrollToNode(hasText(argument)) }.isSuccess
                }
                "scroll" -> app.compose.onNode(hasScrollAction()).performScrollToNode(hasText(argument))
                "pick" -> app.pick(File(argument))
                "video" -> argument.substringAfter("=").toLong().times(1000).let { ms ->
                    Device.video(File(argument.substringBefore("=")), ms)
                    Device.compressedVideos(minOf(ms, 30_000))
                }
                "push" -> push(argument.substringBefore("="), argument.substringAfter("="))
                "tap-push" -> WorkPushReceiver().onNotifyMessageOpened(context, requireNotNull(shown) { "no notice shown" })
                    .also { println("== opened: ${WorkPush.opened.value}") }
                "location" -> argument.split(",").let { Device.location(it[0].toDouble(), it[1].toDouble()) }
                "grant" -> Device.grant("android.permission.$argument")
                "camera" -> Device.camera(app.compose.activity)
                "server" -> if (argument == "stop") app.backend.server.stop() else app.backend.server.start()
                "allow-install" -> device.allowInstall()
                "back" -> device.comeBack(app)
                "restart" -> device.restart(app)
                "check" -> app.compose.runOnUiThread { ViewModelProvider(app.compose.activity)[AppUpdateViewModel::class.java].check() }
                else -> error("unknown step: $step")
            }
            // Work off the main thread (such as the APK check before the installer) gets a moment.
            Thread.sleep(500)
            app.compose.waitForIdle()
            show(step)
        }
    }

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private var shown: NotificationMessage? = null

    /** The push service delivers the server's notice about TYPE to this device once it is bound and enabled. */
    private fun push(type: String, title: String) {
        var extras: String? = null
        runCatching {
            app.compose.waitUntil(15_000) {
                extras = app.backend.server.store.pushNotice(JPushInterface.getRegistrationID(context), type, title)
                extras != null
            }
        }
        val message = NotificationMessage().apply { notificationExtras = extras ?: return println("== no notice sent: no enabled device, or no $type record") }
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
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "($it)" }
            node.children.forEach(::collect)
        }
        // The update dialog is a second root beside the activity's.
        app.compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::collect)
        generateSequence { shadowOf(app.compose.activity).nextStartedActivity }.forEach { texts += "started: ${it.action} ${it.data} ${it.type}" }
        println("== $step\n" + texts.joinToString("\n") { "  $it" })
    }
}
