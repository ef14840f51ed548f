/*
 * Builds a callback that stores path, which may be null, into previewPath.
 */
package com.weltabex.oa.punch

import androidx.compose.runtime.MutableState

private fun setPreviewPathAction(path: String?, previewPath: MutableState<String?>): () -> Unit =
    { previewPath.value = path }
