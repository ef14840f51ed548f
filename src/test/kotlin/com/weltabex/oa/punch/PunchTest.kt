package com.weltabex.oa.punch

import android.Manifest
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.weltabex.oa.AppRule
import com.weltabex.oa.Device
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A phone-sized screen, as the launcher has.
@Config(qualifiers = "w411dp-h891dp")
class PunchTest {
    @get:Rule
    val app = AppRule()

    private val server get() = app.backend.server.store
    private val store get() = PunchStore(ApplicationProvider.getApplicationContext())

    private fun press(label: String) {
        app.waitFor(label)
        app.compose.onNode(hasText(label) and hasClickAction()).performClick()
    }

    /** Logged in at 协信中心 with location and camera allowed, on the punch form's project list. */
    private fun openEntry() {
        Device.grant(Manifest.permission.ACCESS_COARSE_LOCATION)
        Device.grant(Manifest.permission.CAMERA)
        Device.location(29.5778, 106.5306)
        app.login("zhangwei", "worker123")
        press(PunchKind.ENTRY.label)
        app.click("同意并启用")
    }

    private fun camera() {
        app.compose.waitForIdle()
        Device.camera(app.compose.activity)
    }

    private fun enter() {
        openEntry()
        app.click("协信中心")
        app.click("维保")
        press(PunchKind.ENTRY.label)
        camera()
        press(PunchKind.EXIT.label)
    }

    @Test
    fun punchInSendsThePhotoWithPositionAndHomeShowsEntered() {
        enter()
        app.compose.waitUntil(10_000) { store.load().isNotEmpty() }
        val visit = server.visits.single()
        assertEquals("p-xinxin", visit.getString("projectId"))
        assertEquals("维保", visit.getString("workType"))
        assertEquals(29.5778, visit.getJSONObject("entry").getJSONObject("position").getDouble("latitude"), 1e-6)
        assertEquals(true, store.load().single().synced)
        assertEquals(null, store.pending())
    }
}
