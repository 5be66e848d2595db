/*
 * Renders a text button that deletes the question held in toDelete through the repository on the
 * given scope, then clears that holder and bumps the refresh counter.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.repo.Repository

@Composable
internal fun DeleteQuestionButton(
    scope: CoroutineScope,
    repository: Repository,
    toDelete: MutableState<Question?>,
    refresh: MutableIntState,
) {
    TextButton(
        onClick = {
            scope.launch {
                // The id is wrapped in a one-element list, so single and batch deletion use the
                // same repository call.
                repository.deleteQuestions(listOf(toDelete.value!!.id))
                toDelete.value = null
                // Bump the counter so the question list reloads
                refresh.intValue += 1
            }
        },
        content = {
            Text(text = "删除")
        }
    )
}
