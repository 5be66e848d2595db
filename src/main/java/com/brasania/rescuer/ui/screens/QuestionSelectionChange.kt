/*
 * Checkbox callback: checked adds the question's id to selectedIds, unchecked removes it, and
 * repeating the same value changes nothing.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableState

import com.brasania.rescuer.data.model.Question

internal class QuestionSelectionChange(
    private val q: Question,
    private val selectedIds: MutableState<Set<Long>>,
) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {
        selectedIds.value = if (checked) selectedIds.value + q.id else selectedIds.value - q.id
    }
}
