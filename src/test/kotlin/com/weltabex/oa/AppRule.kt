package com.weltabex.oa

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.weltabex.oa.stubs.BackendServer
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The backend stand-in, started before MainActivity launches and stopped after the test. */
class BackendRule : ExternalResource() {
    val server = BackendServer()
    override fun before() = server.start()
    override fun after() = server.stop()
}

/** MainActivity under Robolectric against a fresh backend stand-in, with the steps a person takes. */
class AppRule : TestRule {
    val backend = BackendRule()
    val compose = createAndroidComposeRule<MainActivity>()
    private val chain = RuleChain.outerRule(backend).around(compose)

    override fun apply(base: Statement, description: Description): Statement = chain.apply(base, description)

    /** The first node showing this text, or described by it (an icon button). */
    fun waitFor(text: String, timeoutMs: Long = 15_000): SemanticsNodeInteraction {
        val matcher = hasText(text) or hasContentDescription(text)
        compose.waitUntil(timeoutMs) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(matcher)[0]
    }

    fun type(label: String, text: String) {
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
    }

    /** Scrolls the node into its list's view first, as a person would, where it sits in one. */
    fun click(text: String) {
        waitFor(text).apply { runCatching { performScrollTo() } }.performClick()
    }

    fun login(login: String, password: String) {
        type("登录账号", login)
        type("登录密码", password)
        compose.onNodeWithText("登录").performClick()
    }

    /** Answers the picker the app opened last with this file, as the system's picker would. */
    fun pick(file: File) {
        val activity = shadowOf(compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
}
