package com.weltabex.oa.management

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Full-size photo preview; closing it clears the previewed path.
@Composable
private fun ManagementPhotoPanel(
    source: ManagementSource,
    imagePath: String,
    previewPhoto: MutableState<String?>,
) {
    Column {
        // statusBarsPadding keeps the close button below the status bar.
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // remember keeps one lambda across recompositions, so it always writes to the
            // previewPhoto passed on first composition, even if a different state is passed later.
            IconButton(onClick = remember { { previewPhoto.value = null } }) {
                Icon(Icons.Filled.Close, contentDescription = "关闭")
            }
        }
        // weight(1f) gives the image all the height left in the Column below the close row.
        AdminImage(
            source,
            imagePath,
            "现场照片",
            Modifier
                .fillMaxWidth()
                .weight(1f),
            true,
        )
    }
}

// Shows a single message; dismissing or confirming clears it.
@Composable
private fun ManagementMessageDialog(
    message: String,
    messageState: MutableState<String?>,
) {
    // Tapping outside and confirming both set the message to null.
    AlertDialog(
        onDismissRequest = remember { { messageState.value = null } },
        confirmButton = {
            TextButton(onClick = remember { { messageState.value = null } }) { Text("确定") }
        },
        text = { Text(message) },
    )
}
