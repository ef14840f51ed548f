/*
 * Callback that takes a path out of the shared photo list held in Compose state.
 */
package com.weltabex.oa.todos

import androidx.compose.runtime.MutableState

internal class RemovePhotoAction(
    private val path: String,
    private val photos: MutableState<ArrayList<String>>
) : Function0<Unit> {
    override fun invoke() {
        // minus drops only the first entry equal to path; the list is copied, not mutated.
        photos.value = ArrayList(
            photos.value.minus(
                path
            )
        )
    }
}
