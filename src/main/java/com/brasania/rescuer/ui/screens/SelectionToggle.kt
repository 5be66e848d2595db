/*
 * Checkbox callback that sets one question's membership in the shared selected set to match the
 * checked value.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableState
import com.brasania.rescuer.data.model.Question

internal class SelectionToggle(
    private val question: Question,
    private val selectedIds: MutableState<Set<Long>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Adding an id already present or removing one that is absent leaves the set's contents
        // unchanged.
        selectedIds.value = if (checked) {
            selectedIds.value + question.id
        } else {
            selectedIds.value - question.id
        }
    }
}
