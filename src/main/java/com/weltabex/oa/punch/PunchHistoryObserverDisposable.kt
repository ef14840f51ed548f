/*
 * Detaches a lifecycle observer when the owning Compose disposable effect leaves composition.
 */
package com.weltabex.oa.punch

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class PunchHistoryObserverDisposable(
  private val lifecycle: Lifecycle,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  /**
   * Removes only the observer given at construction.
   */
  override fun dispose() {
    lifecycle.removeObserver(observer)
  }
}
