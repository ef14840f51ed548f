/*
 * Wraps a photo path as a no-argument callback that hands it to onPhoto.
 */
package com.weltabex.oa.management

internal class OpenPhotoAction(
    private val onPhoto: (String) -> Unit,
    private val path: String,
) : () -> Unit {
    override fun invoke() = onPhoto(path)
}
