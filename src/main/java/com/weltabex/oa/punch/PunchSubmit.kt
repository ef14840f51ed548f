/*
 * Runs a submit callback while submitting is true, then stores the callback's returned text, or
 * the exception message, in error.
 */
package com.weltabex.oa.punch

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun punchSubmit(
  onSubmit: suspend (PunchVisit) -> String,
  record: PunchVisit,
  submitting: MutableState<Boolean>,
  error: MutableState<String>,
) {
  submitting.value = true

  try {
    error.value = onSubmit(record)
  } catch (e: CancellationException) {
    // Rethrown so that coroutine cancellation is not reported as a submit failure.
    throw e
  } catch (e: Exception) {
    error.value = e.message ?: "提交失败，请重试"
  } finally {
    submitting.value = false
  }
}
