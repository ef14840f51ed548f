/*
 * Stores the given percent as the new compress progress value.
 */
package com.weltabex.oa.repair

import androidx.compose.runtime.MutableIntState

internal fun compressProgressUpdate(
    percent: Int,
    compressProgress: MutableIntState,
) {
    compressProgress.intValue = percent
}
