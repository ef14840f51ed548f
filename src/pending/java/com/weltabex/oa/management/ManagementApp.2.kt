package com.weltabex.oa.management

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weltabex.oa.R
import com.weltabex.oa.auth.AuthSession

// Draws the admin header: the logo, the title with the signed-in user, and a
// notification button whose badge shows the unread count and which toggles
// the given boolean state.
@Composable
private fun ManagementHeader(
    state: MutableState<Boolean>,
    session: AuthSession,
    unreadCount: Int,
) {
    // The status-bar inset is applied before the height, so the 61dp holds the content below the
    // inset and the total row grows by the inset.
    Row(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(61.dp)
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(id = R.drawable.beon_logo_mark),
            contentDescription = "BEON OA",
            modifier = Modifier.size(34.dp).clip(RoundedCornerShape(8.dp)),
            colorFilter = ColorFilter.tint(adminTeal)
        )
        // Taking all remaining width pushes the notification button to the end edge.
        Column(Modifier.weight(1f)) {
            Text("BEON OA", fontWeight = FontWeight.Bold, fontSize = 20.sp)
            Text("${session.user.displayName} · 管理员", color = adminMuted, fontSize = 10.sp)
        }
        // Each tap flips the shared state, so a second tap undoes the first.
        IconButton(
            onClick = { state.value = !state.value },
            Modifier.width(56.dp).testTag("admin-notifications")
        ) {
            BadgedBox(badge = {
                if (unreadCount > 0) {
                    Badge(containerColor = adminTeal) {
                        // Counts above 99 are capped so the badge stays narrow: 7 shows "7", 99
                        // shows "99", and 150 shows "99+".
                        Text(if (unreadCount > 99) "99+" else unreadCount.toString(), fontSize = 9.sp)
                    }
                }
            }, modifier = Modifier.padding(end = 8.dp)) {
            }
        }
    }
}
