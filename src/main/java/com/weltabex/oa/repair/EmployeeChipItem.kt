/*
 * Draws one employee of a lazy list as a filter chip, selected when its id equals engineerId, with
 * clicks handed to employeeChipAction.
 */
package com.weltabex.oa.repair

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.weltabex.oa.auth.AppEmployee

@Composable
internal fun LazyItemScope.EmployeeChipItem(
    idx: Int,
    items: List<AppEmployee>,
    engineerId: MutableState<String?>,
    usagesText: MutableState<String>,
    usagePart: MutableState<String>,
    arrived: MutableLongState,
    reported: MutableLongState,
    busy: MutableState<Boolean>,
) {
    val e = items[idx]
    val isSel = engineerId.value == e.id
    // The click lambda is remembered on the employee and the state objects, so it is rebuilt only
    // when one changes; busy only decides whether the chip is enabled.
    FilterChip(
        selected = isSel,
        onClick = remember(engineerId, e, usagesText, usagePart, arrived, reported) {
            employeeChipAction(e, engineerId, usagesText, usagePart, arrived, reported)
        },
        label = { employeeChipLabel(e) },
        enabled = !busy.value,
    )
}
