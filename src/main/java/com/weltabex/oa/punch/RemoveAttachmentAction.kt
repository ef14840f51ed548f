/*
 * Builds a callback that replaces attachments with a new list that lacks the first entry equal to
 * path.
 */
package com.weltabex.oa.punch

import androidx.compose.runtime.MutableState

private fun removeAttachmentAction(path: String, attachments: MutableState<List<String>>): () -> Unit =
    { attachments.value = attachments.value - path }
