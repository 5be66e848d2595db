/*
 * Builds one row of the flat review list from an item index. invoke reads the question at that
 * index, then passes MistakeRow the current values of the shared MutableState holders. Each row
 * callback hands its question, and the relevant state holder or open callback, to toggleSelected,
 * openQuestion, markForRemoval or chooseStage.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.repo.Repository

// 复习列表平铺模式下的单个错题行：按下标取出题目并渲染 MistakeRow
internal class FilteredItemContent(
    private val items: List<Question>,
    private val repo: Repository,
    private val masterRounds: Int,
    private val onOpenQuestion: (Question, List<Question>) -> Unit,
    private val filtered: List<Question>,
    private val wrongCounts: MutableState<Map<Long, Int>>,
    private val selectMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Long>>,
    private val toRemove: MutableState<Question?>,
    private val stageTarget: MutableState<Question?>,
) {
    /**
     * index must lie within items, or items[index] throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val q = items[index]
        // Because the state values are read here during composition, the row recomposes when
        // counts, select mode or the selection change. Opening passes filtered, not items,
        // alongside the tapped question.
        MistakeRow(
            q = q,
            repo = repo,
            wrongCounts = wrongCounts.value,
            masterRounds = masterRounds,
            selectMode = selectMode.value,
            selected = q.id in selectedIds.value,
            onToggleSelect = { toggleSelected(q, selectedIds) },
            onOpen = { openQuestion(onOpenQuestion, q, filtered) },
            onRemove = { markForRemoval(q, toRemove) },
            onChooseStage = { chooseStage(q, stageTarget) },
        )
    }
}
