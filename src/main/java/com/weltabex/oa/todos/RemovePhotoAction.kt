package com.weltabex.oa.todos

import androidx.compose.runtime.MutableState

internal class RemovePhotoAction(
    private val path: String,
    private val photosDelegate: MutableState<ArrayList<String>>
) : Function0<Unit> {
    override fun invoke() {
        // A new list is assigned instead of editing in place, so the state sees a change. Only the
        // first match of path is removed.
        photosDelegate.value = ArrayList(
            photosDelegate.value.minus(
                path
            )
        )
    }
}
