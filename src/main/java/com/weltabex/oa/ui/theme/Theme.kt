/*
 * Wraps content in a light Material 3 colour scheme built from the brand colours, so any
 * composable inside reads them through MaterialTheme; a darker teal and a blue are defined here
 * for that scheme too.
 */
package com.weltabex.oa.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The calendar and repair screens spell the same colours in lower case; one definition serves both.
val beonTeal = BeonTeal
val beonTealSoft = BeonTealSoft
val beonOrange = BeonOrange
val beonTealDark = Color(0xFF0A5C5C)
val beonBlue = Color(0xFF1677FF)

@Composable
fun BeonOATheme(content: @Composable () -> Unit) {
    // Roles not set here, such as background, surface and error, keep lightColorScheme's defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = BeonTeal,
            onPrimary = Color.White,
            primaryContainer = BeonTealSoft,
            onPrimaryContainer = beonTealDark,
            secondary = BeonOrange,
            onSecondary = Color.White,
            tertiary = beonBlue,
        ),
        content = content,
    )
}
