/*
 * Renders one row of a lazy list of due questions by index. It looks up the question, marks it
 * done when its id is in today's reviewed ids, and hands its wrong count and two callbacks to
 * DueTodayRow.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brasania.rescuer.data.model.Question

internal class DueTodayItemContent(
    private val items: List<Question>,
    private val reviewedToday: Set<Long>,
    private val wrongCounts: Map<Long, Int>,
    private val masterRounds: Int,
    private val onOpenQuestion: (Question, List<Question>) -> Unit,
    private val dueQueue: List<Question>,
    private val onAdjustStage: (Question) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {

        // An index outside items throws IndexOutOfBoundsException.
        val question = items[index]

        val done = question.id in reviewedToday

        // A question with no entry in wrongCounts shows zero wrong answers.
        val wrong =
            wrongCounts[
                question.id
            ] ?: 0

        DueTodayRow(
            question,
            done,
            wrong,
            masterRounds,
            {

                // Opening passes the whole dueQueue, not items, along with the tapped question.
                onOpenQuestion(
                    question,
                    dueQueue
                )
            },
            {

                onAdjustStage(
                    question
                )
            }
        )
    }
}
