package com.weltabex.oa

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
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
 * "intent" prints the next activity the app asked to start (a map, the dialer). The texts on the
 * screen are printed at the start and after each step. Not a test: the README's start command runs
 * it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen, so a screen's form shows whole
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
                "intent" -> println("== intent: " + shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { "${it.action} ${it.data}" })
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
        collect(app.compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("== $step\n" + texts.joinToString("\n") { "  $it" })
    }
}
