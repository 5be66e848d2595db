/*
 * Deletes every selected id in one repository call, then hides the batch-delete prompt, empties
 * the selection and bumps refresh.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.brasania.rescuer.data.repo.Repository

internal suspend fun deleteSelectedQuestions(
    repository: Repository,
    selectedIds: MutableState<Set<Long>>,
    showBatchDelete: MutableState<Boolean>,
    refresh: MutableIntState,
) {
    repository.deleteQuestions(selectedIds.value.toList())
    showBatchDelete.value = false
    selectedIds.value = emptySet()
    refresh.intValue += 1
}
