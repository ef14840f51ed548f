/*
 * Fixed opaque brand colours that the theme and screens reuse.
 */
package com.weltabex.oa.ui.theme

import androidx.compose.ui.graphics.Color

val BeonTeal = Color(0xFF0F8A8A)
val BeonTealSoft = Color(0xFFE0F2F1)
val BeonOrange = Color(0xFFE8772E)
