package com.weltabex.oa.directory

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Spacing and text styles of the directory's item cards, with the sizes ProjectDirectory's own
 * cards use.
 */
internal object OaTokens {
    object space {
        val itemPadding = 16.dp
        val itemGap = 4.dp
    }

    object type {
        val title = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium)
        val body = TextStyle(fontSize = 14.sp)
        val caption = TextStyle(fontSize = 12.sp)
    }
}
