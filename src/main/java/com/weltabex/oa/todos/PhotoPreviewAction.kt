/*
 * Click callback that shows a photo by writing its URL into shared preview state.
 */
package com.weltabex.oa.todos

import androidx.compose.runtime.MutableState

internal class PhotoPreviewAction(
    private val photo: TodoPhoto,
    private val preview: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        preview.value = photo.url
    }
}
