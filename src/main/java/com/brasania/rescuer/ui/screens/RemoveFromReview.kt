/*
 * Suspends until the repository call returns. The dialog, selection, mode and reload state are
 * reset only after that call, so a throwing removal leaves them unchanged.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.brasania.rescuer.data.repo.Repository

// 批量移出复习：移除后关闭批量对话框、清空选择、退出选择模式并触发重新加载
internal suspend fun removeFromReview(
    repo: Repository,
    ids: List<Long>,
    showBatchRemove: MutableState<Boolean>,
    selectedIds: MutableState<Set<Long>>,
    selectMode: MutableState<Boolean>,
    reload: MutableIntState,
) {
    repo.removeFromReview(ids)
    showBatchRemove.value = false
    selectedIds.value = emptySet()
    selectMode.value = false
    // Each call gives the counter a new value, even when the same ids are removed twice.
    reload.intValue++
}
