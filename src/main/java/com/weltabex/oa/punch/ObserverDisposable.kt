/*
 * Removes a lifecycle observer from its Lifecycle when the enclosing Compose disposable effect is
 * disposed, so the observer stops receiving events after the composable leaves.
 */
package com.weltabex.oa.punch

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class ObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
