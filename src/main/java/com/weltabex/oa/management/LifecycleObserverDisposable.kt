/*
 * Removes the given observer from the lifecycle when a Compose disposable effect is disposed,
 * ending its event callbacks.
 */
package com.weltabex.oa.management

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult { override fun dispose() = lifecycle.removeObserver(observer) }
