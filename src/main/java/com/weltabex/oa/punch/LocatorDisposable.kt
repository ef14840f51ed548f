/*
 * Closes the given PunchLocation when the enclosing Compose disposable effect is disposed.
 */
package com.weltabex.oa.punch

import androidx.compose.runtime.DisposableEffectResult

internal class LocatorDisposable(private val locator: PunchLocation) : DisposableEffectResult {
    override fun dispose() = locator.close()
}
