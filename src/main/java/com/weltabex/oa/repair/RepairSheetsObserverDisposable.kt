package com.weltabex.oa.repair

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Removes the lifecycle observer when the effect is disposed. */
class RepairSheetsObserverDisposable(
  private val lifecycle: Lifecycle,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  override fun dispose() {
    // Without this, the lifecycle keeps the observer and its callbacks after the effect leaves
    // composition.
    lifecycle.removeObserver(observer)
  }
}
