package com.weltabex.oa.repair

import androidx.compose.runtime.MutableState

private class RemovePhotoAction(
    private val path: String,
    private val photosDelegate: MutableState<ArrayList<String>>
) : () -> Unit {
    override operator fun invoke() {
        // A fresh list replaces the old one so Compose recomposes. minus drops one match.
        photosDelegate.value = ArrayList(photosDelegate.value.minus(path))
    }
}
