/*
 * Tap handler for a question row: in select mode it toggles the question's id in the selected set,
 * otherwise it opens the question.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableState
import com.brasania.rescuer.data.model.Question

internal class SelectOrOpenQuestion(
    private val question: Question,
    private val onOpenQuestion: (Question) -> Unit,
    private val selectMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        if (selectMode.value) {
            // Assigns a fresh set instead of mutating the old one, so readers of the state see the
            // change.
            selectedIds.value = if (selectedIds.value.contains(question.id)) {
                selectedIds.value - question.id
            } else {
                selectedIds.value + question.id
            }
        } else {
            onOpenQuestion(question)
        }
    }
}
