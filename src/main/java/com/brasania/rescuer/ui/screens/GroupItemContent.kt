/*
 * Builds one row of a grouped review list from an item index. invoke reads the question at that
 * index, then passes MistakeRow the current wrong counts, select mode and selection from the
 * shared MutableState holders. Row callbacks route the question to toggleSelected, markForRemoval
 * and chooseStage with the matching state holder, and to openQuestion with the group.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.domain.service.MistakeGroup

// 复习列表分组模式下的单个错题行：按下标取出题目并渲染 MistakeRow
internal class GroupItemContent(
    private val items: List<Question>,
    private val repo: Repository,
    private val masterRounds: Int,
    private val onOpenQuestion: (Question, MistakeGroup) -> Unit,
    private val group: MistakeGroup,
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
        // The state values are read during composition, so a change to any of them recomposes this
        // row. A question is marked selected only when its id appears in selectedIds.
        MistakeRow(
            q = q,
            repo = repo,
            wrongCounts = wrongCounts.value,
            masterRounds = masterRounds,
            selectMode = selectMode.value,
            selected = q.id in selectedIds.value,
            onToggleSelect = { toggleSelected(q, selectedIds) },
            // 分组模式下打开题目时传入当前分组
            onOpen = { openQuestion(onOpenQuestion, q, group) },
            onRemove = { markForRemoval(q, toRemove) },
            onChooseStage = { chooseStage(q, stageTarget) },
        )
    }
}
