/*
 * Row click: in select mode it flips the question's id in selectedIds, otherwise it hands the
 * question to onOpenQuestion.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableState

import com.brasania.rescuer.data.model.Question

/** Toggles selection in select mode, otherwise opens the question. */
internal class QuestionRowClick(
    private val q: Question,
    private val onOpenQuestion: (Question) -> Unit,
    private val selectMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Long>>,
) : () -> Unit {

    override fun invoke() {
        if (selectMode.value) {
            // Assigns a new set each time, so readers of the state see the change.
            selectedIds.value = if (q.id in selectedIds.value) selectedIds.value - q.id else selectedIds.value + q.id
        } else onOpenQuestion(q)
    }
}
