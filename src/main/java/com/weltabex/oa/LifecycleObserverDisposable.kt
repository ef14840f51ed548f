/*
 * Lets a Compose DisposableEffect remove its lifecycle observer on disposal, so the observer stops
 * receiving lifecycle events.
 */
package com.weltabex.oa

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LifecycleObserverDisposable(private val lifecycle: Lifecycle, private val observer: LifecycleEventObserver) :
    DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
