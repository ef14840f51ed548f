package com.weltabex.oa

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Starts the backend stand-in and MainActivity under Robolectric, then takes the steps given in
 * -Dsteps, separated by '|': "type:LABEL=TEXT" types into the field with that label, "click:TEXT"
 * clicks the node with that text, "tap:DESCRIPTION" the icon so described, "wait:TEXT" waits until
 * the text shows; "location:LAT,LON",
 * "grant:NAME" and "camera" play the device (see README), "server:stop|start" the backend. The texts
 * on the screen are printed at the start and after each step. Not a test: the README's start command
 * runs it.
 */
@RunWith(RobolectricTestRunner::class)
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
                "location" -> argument.split(",").let { Device.location(it[0].toDouble(), it[1].toDouble()) }
                "grant" -> Device.grant("android.permission.$argument")
                "camera" -> Device.camera(app.compose.activity)
                "tap" -> app.compose.onNodeWithContentDescription(argument).performClick()
                "server" -> if (argument == "stop") app.backend.server.stop() else app.backend.server.start()
                else -> error("unknown step: $step")
            }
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
        // Dialogs are roots of their own.
        app.compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::collect)
        println("== $step\n" + texts.joinToString("\n") { "  $it" })
    }
}
