/*
 * Supplies a callback that removes one photo path from the shared photo list state.
 */
package com.weltabex.oa.repair

import androidx.compose.runtime.MutableState

internal class RemovePhotoAction(
    private val path: String,
    private val photos: MutableState<ArrayList<String>>
) : () -> Unit {
    override operator fun invoke() {
        // minus drops only the first equal path, and a fresh list replaces the old state value.
        photos.value = ArrayList(photos.value.minus(path))
    }
}

/** The photo row's remove button (PhotoItem). */
internal fun photoTapAction(path: String, photos: MutableState<ArrayList<String>>): () -> Unit = RemovePhotoAction(path, photos)
