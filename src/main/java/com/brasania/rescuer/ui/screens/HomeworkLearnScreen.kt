/*
 * Shows one question of a homework list in learning mode, or a short notice with an exit button
 * when the list is empty. The caller owns the current index: this screen clamps it for display and
 * reports moves through onIndexChange, while the question view, hints and AI client go to
 * QuestionDetailScreen.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.ai.AiClient
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.ui.theme.BrutalButton

@Composable
fun HomeworkLearnScreen(
    repo: Repository,
    questions: List<Question>,
    index: Int,
    onIndexChange: (Int) -> Unit,
    client: AiClient? = null,
    hintLevel: Int = 3,
    variantAfterCorrect: Boolean = false,
    onPractiseSimilar: (Question) -> Unit = {},
    onExit: () -> Unit
) {
    // Returning early matters, because coerceIn(0, -1) below would throw on an empty list.
    if (questions.isEmpty()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("这个作业里还没有题。", style = MaterialTheme.typography.titleMedium)
            BrutalButton(onClick = onExit, modifier = Modifier.fillMaxWidth()) {
                Text("返回作业页")
            }
        }
        return
    }
    // The caller's index is not rewritten, e.g. index 7 with 5 questions shows question 4, and
    // index -1 shows question 0.
    val clamped = index.coerceIn(0, questions.size - 1)
    val q = questions[clamped]
    // Moves start from the clamped index, so Previous from an index of 7 with 5 questions reports
    // 3.
    QuestionDetailScreen(
        repo = repo,
        question = q,
        aiClient = client,
        hintLevels = hintLevel,
        variantAfterCorrect = variantAfterCorrect,
        onPractiseSimilar = onPractiseSimilar,
        onBack = onExit,
        hasPrevious = clamped > 0,
        onPrevious = { if (clamped > 0) onIndexChange(clamped - 1) },
        hasNext = clamped < questions.size - 1,
        hasList = questions.size > 1,
        onNext = { homeworkLearnNext(clamped, questions, onIndexChange) },
        onBackToList = onExit
    )
}
