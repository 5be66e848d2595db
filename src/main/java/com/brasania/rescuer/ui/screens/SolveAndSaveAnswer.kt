/*
 * Asks the AI client to solve a question's LaTeX stem, with solving true while the call runs. A
 * result is shown and also written back to the question.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableState

import com.brasania.rescuer.ai.AiClient
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.ui.AiHelpers

private suspend fun solveAndSaveAnswer(
    repo: Repository,
    question: Question,
    solving: MutableState<Boolean>,
    aiClient: AiClient,
    solvedAns: MutableState<String>,
) {
    solving.value = true
    // Any failure becomes null, so nothing is saved, and solving is still reset.
    val solved = runCatching { AiHelpers.solveAnswer(aiClient).invoke(question.stemLatex) }.getOrNull()
    solving.value = false
    solved?.let {
        solvedAns.value = it
        // copy changes only answerLatex and keeps every other field of the question.
        repo.questionDao.update(question.copy(answerLatex = it))
    }
}
