/*
 * Shows a question list as a lazy grid of cards, with one column when the available width is under
 * 840dp and two otherwise. Questions from shown are grouped by questionType, and each group gets a
 * full-width header followed by one card per question. A card click goes through QuestionRowClick,
 * which gets the shared selectMode and selectedIds state. The card body gets the same state plus
 * toDelete. The full questions list is only passed to the empty-state text.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.ui.theme.BrutalCard

/** 两列（或窄屏单列）题目卡片；按题型分组，题型标题占满一行 */
internal class QuestionGridContent(
    private val shown: List<Question>,
    private val questions: List<Question>,
    private val onOpenQuestion: (Question) -> Unit,
    private val selectMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Long>>,
    private val toDelete: MutableState<Question?>,
) {
    /**
     * Takes the surrounding BoxWithConstraints scope so the column count follows the width
     * measured there.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // For example, maxWidth 600dp gives 1 column and 900dp gives 2.
        val cols = if (scope.maxWidth < 840.dp) 1 else 2
        // The grid content is remembered on shown, questions and onOpenQuestion, so it is rebuilt
        // only when one of those changes.
        LazyVerticalGrid(
            columns = GridCells.Fixed(cols),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            content = remember(shown, questions, onOpenQuestion) {
                {
                    // When shown is empty, this one full-width item is the whole grid, because
                    // groupBy then yields no groups and no headers.
                    if (shown.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
                        EmptyQuestionsText(questions)
                    }
                    // groupBy orders groups by where each type first appears in shown, and keeps
                    // shown's order inside each group.
                    shown.groupBy { q -> q.questionType }.forEach { (type, items) ->
                        item(span = { GridItemSpan(maxLineSpan) }) { QuestionTypeHeader(type) }
                        // Keys must be unique across the whole grid, not just within this group,
                        // so two questions with the same id would make the grid fail.
                        items(count = items.size, key = { i -> items[i].id }) { index ->
                            BrutalCard(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 128.dp)
                                    .clickable(
                                        onClick = remember(items[index], onOpenQuestion) {
                                            QuestionRowClick(items[index], onOpenQuestion, selectMode, selectedIds)
                                        },
                                    ),
                            ) { QuestionCardContent(items[index], selectMode, selectedIds, toDelete) }
                        }
                    }
                }
            },
        )
    }
}
