/*
 * Renders one question of a lazy list as a full-width clickable card. The question is taken from
 * items by index, and a click handler is built from it together with shown, the select-mode flag
 * and the selected ids. The card body gets the same selection states plus the attempt results, so
 * the click handler and the card content work from one shared selection state.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.brasania.rescuer.data.model.AttemptResult
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.ui.theme.BrutalCard

internal class HomeworkItemContent(
    private val items: List<Question>,
    private val onOpenQuestion: (Question, List<Question>) -> Unit,
    private val shown: List<Question>,
    private val selectMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Long>>,
    private val results: MutableState<Map<Long, AttemptResult>>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must be valid in items, which may differ from shown.
        val question = items[index]
        val modifier: Modifier = itemScope.let {
            Modifier.fillMaxWidth()
        }
        // The handler is remembered across recompositions until the question, the callback or
        // shown changes; the state holders are not keys, so swapping in a new holder object would
        // keep the old handler.
        val openQuestion = remember(question, onOpenQuestion, shown) {
            HomeworkDetailClick(
                question, onOpenQuestion, shown, selectMode, selectedIds
            )
        }
        BrutalCard(
            modifier.clickable(
                onClick = openQuestion
            )
        ) {
            // The states are passed as holders rather than their values, so the card content can
            // read their current values itself.
            HomeworkDetailCardContent(
                question,
                selectMode,
                selectedIds,
                results
            )
        }
    }

}
