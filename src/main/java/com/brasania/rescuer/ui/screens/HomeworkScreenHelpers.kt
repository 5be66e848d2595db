/*
 * Helpers for the homework screens: stepping forward through a question list through a
 * caller-supplied callback, a text chip that shows an attempt result as a label and colour, and
 * small extension setters that assign Compose state holders. The stepping helper never changes
 * state itself; the caller's onSelect does that.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.data.model.AttemptResult
import com.brasania.rescuer.data.model.Homework
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.model.QuestionType
import com.brasania.rescuer.domain.service.HomeworkProgress

// Moves to the next question unless the current one is the last.
internal fun homeworkLearnNext(
    index: Int,
    questions: List<Question>,
    onSelect: (Int) -> Unit
) {
    // With 5 questions and index 4, nextIndex is 5, which is not below 5, so onSelect is skipped
    // on the last question; an empty list never calls it.
    val nextIndex = index + 1
    if (nextIndex < questions.size) {
        onSelect(nextIndex)
    }
}

@Composable
internal fun QuestionStatusChip(result: AttemptResult?) {
    // Both whens are exhaustive expressions over the enum plus null, so a new AttemptResult
    // constant will not compile until it is mapped here.
    val label = when (result) {
        null -> "未做"
        AttemptResult.CORRECT -> "✓ 做过·对"
        AttemptResult.WRONG -> "做过·错"
        AttemptResult.HALF -> "做过·半会"
    }
    val color = when (result) {
        null -> MaterialTheme.colorScheme.onSurfaceVariant
        AttemptResult.CORRECT -> MaterialTheme.colorScheme.primary
        AttemptResult.WRONG -> MaterialTheme.colorScheme.error
        // HALF uses the same colour as null, so only the label tells those two apart.
        AttemptResult.HALF -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    Text(
        text = label,
        style = MaterialTheme.typography.labelMedium,
        color = color,
        modifier = Modifier.padding(end = 12.dp)
    )
}

// Setters for the state holders written from the screens' callbacks.

private fun MutableState<List<HomeworkRow>>.setHomeRows(rows: List<HomeworkRow>) {
    // Writing value on a Compose state holder makes composables that read it recompose.
    value = rows
}

private fun MutableState<List<HomeworkRow>>.setListRows(rows: List<HomeworkRow>) {
    value = rows
}

private fun MutableIntState.setListIntValue(next: Int) {
    intValue = next
}

/**
 * Passing null clears the target.
 */
internal fun MutableState<Homework?>.setListRenameTarget(homework: Homework?) {
    value = homework
}

internal fun MutableState<Homework?>.setListDeleteTarget(homework: Homework?) {
    value = homework
}

private fun MutableState<String>.setListQuery(query: String) {
    value = query
}

internal fun MutableState<List<Question>>.setDetailQuestions(questions: List<Question>) {
    value = questions
}

internal fun MutableState<HomeworkProgress>.setDetailProgress(progress: HomeworkProgress) {
    value = progress
}

internal fun MutableState<Map<Long, AttemptResult>>.setDetailAttempts(attempts: Map<Long, AttemptResult>) {
    value = attempts
}

private fun MutableIntState.setDetailIntValue(next: Int) {
    intValue = next
}

private fun MutableState<Set<Long>>.setDetailSelectedIds(ids: Set<Long>) {
    value = ids
}

/**
 * The parameter is non-null, so this setter cannot reset the type to null.
 */
private fun MutableState<QuestionType?>.setDetailType(type: QuestionType) {
    value = type
}
