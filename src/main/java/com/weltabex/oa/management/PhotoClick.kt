/*
 * A click handler that calls onPhoto with the fixed path it holds.
 */
package com.weltabex.oa.management

internal class PhotoClick(
    private val onPhoto: (String) -> Unit,
    private val path: String,
) : () -> Unit {
    override fun invoke() = onPhoto(path)
}
