/*
 * Deletes a single question through the repository, then clears the pending deletion and reports
 * the id.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableState

import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.repo.Repository

private suspend fun deleteQuestion(repo: Repository, id: Long, onDeleted: (List<Long>) -> Unit, toDelete: MutableState<Question?>) {
    // If deleteQuestions throws, toDelete stays set and onDeleted is not called.
    repo.deleteQuestions(listOf(id)); toDelete.value = null; onDeleted(listOf(id))
}
