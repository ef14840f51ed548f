package com.weltabex.oa

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.lifecycle.ViewModelProvider
import com.weltabex.oa.update.ApkSigners
import com.weltabex.oa.update.AppUpdateViewModel
import com.weltabex.oa.update.UpdateDevice
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts the backend stand-in and MainActivity under Robolectric, then takes the steps given in
 * -Dsteps, separated by '|': "type:LABEL=TEXT" types into the field with that label, "click:TEXT"
 * clicks the node with that text, "wait:TEXT" waits until the text shows. The texts on the screen
 * are printed at the start and after each step. Not a test: the README's start command runs it.
 * The device's part of the in-app update: -Dsigned installs the app signed with the update key;
 * "allow-install" allows it to install apps, "back" comes back from another screen, "restart" kills
 * the process and starts the app again, "check" is the manual update check (LocalUpdateCheck).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ApkSigners::class])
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
                "wait" -> app.waitFor(argument)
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

    private fun show(step: String) {
        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[$it]" }
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::collect)
        }
        // The update dialog is a second root beside the activity's.
        app.compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::collect)
        generateSequence { shadowOf(app.compose.activity).nextStartedActivity }.forEach { texts += "started: ${it.action} ${it.data} ${it.type}" }
        println("== $step\n" + texts.joinToString("\n") { "  $it" })
    }
}
