package com.weltabex.oa.management

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.weltabex.oa.auth.AuthSession
import com.weltabex.oa.auth.BootstrapData
import com.weltabex.oa.todos.TodoSource

// Sets up the management app's theme and hosts its main content.
@Composable
fun ManagementApp(
    session: AuthSession,
    data: BootstrapData,
    onLogout: () -> Unit,
    onChangePassword: suspend (String, String) -> Unit,
    onUploadAvatar: suspend (ByteArray) -> com.weltabex.oa.auth.AppUser,
    source: ManagementSource? = null,
    todoSource: TodoSource? = null,
) {
    // Light scheme only; roles not set here keep the Material light defaults. Secondary roles
    // reuse the teal palette so components tinted by secondary match the primary accent.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = adminTeal,
            onPrimary = Color.White,
            primaryContainer = adminSoft,
            onPrimaryContainer = adminTeal,
            secondary = adminTeal,
            secondaryContainer = adminSoft,
            onSecondaryContainer = adminTeal,
            background = adminBg,
            onBackground = adminInk,
            surface = Color.White,
            onSurface = adminInk,
            outline = adminLine,
        ),
    ) {
        // Arguments are positional, so their order must match ManagementContent's parameters; both
        // sources pass through as given, null included.
        ManagementContent(session, data, onLogout, onChangePassword, onUploadAvatar, source, todoSource)
    }
}

// ─── State ────────────────────────────────────────────────────────────────────

private data class ToastState(val message: String, val error: Boolean = false)
