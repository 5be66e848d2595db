/*
 * Shows a button that removes the question held in toRemove from review, then clears toRemove and
 * bumps reload.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.repo.Repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RemoveButton(
    toRemove: MutableState<Question?>,
    repo: Repository,
    reload: MutableIntState,
    scope: CoroutineScope,
) {
    // The id is read at click time, before launching; toRemove must be non-null then or !! throws.
    TextButton(
        onClick = {
            val qid = toRemove.value!!.id
            scope.launch {
                repo.removeFromReview(listOf(qid))
                // Reached only after removeFromReview returns; if it throws, neither step runs.
                toRemove.value = null
                reload.intValue++
            }
        },
    ) { Text("移出") }
}
