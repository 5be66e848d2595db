/*
 * Draws one question card of a lazy grid as a callable that takes the grid item scope and an
 * index. Tapping the card delegates to SelectOrOpenQuestion with the shared select-mode and
 * selection state. The card body is QuestionRowContent, which gets the same holders plus toDelete.
 * Both receive the same MutableState objects, so a change made through one shows in the other on
 * recomposition.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.ui.theme.BrutalCard

private class QuestionLibraryGridItem(
    private val items: List<Question>,
    private val onOpenQuestion: (Question) -> Unit,
    private val selectMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Long>>,
    private val toDelete: MutableState<Question?>,
) : @Composable (LazyGridItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // The index comes from the grid and must be within items.
        val q = items[index]
        BrutalCard(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 128.dp)
                .clickable {
                    // Built on each click from the state holders themselves, not their current
                    // values, then invoked right away.
                    SelectOrOpenQuestion(
                        question = q,
                        onOpenQuestion = onOpenQuestion,
                        selectMode = selectMode,
                        selectedIds = selectedIds,
                    ).invoke()
                },
            content = {
                QuestionRowContent(
                    question = q,
                    selectMode = selectMode,
                    selectedIds = selectedIds,
                    toDelete = toDelete,
                )
            }
        )
    }
}
