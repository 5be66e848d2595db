/*
 * Lays out one library question's row around a middle column with a two-line stem and a type and
 * source caption. In select mode a leading checkbox adds or removes the question's id in the
 * shared selected set. Otherwise a trailing delete button hands the question to the
 * pending-deletion state.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.ui.components.ListStemText

/** Card content for one library question: selection checkbox or delete button around its stem. */
@Composable
internal fun ColumnScope.QuestionRowContent(
    question: Question,
    selectMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<Long>>,
    toDelete: MutableState<Question?>,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (selectMode.value) {
            Checkbox(
                checked = selectedIds.value.contains(question.id),
                onCheckedChange = remember(question) {
                    // Remembered per question so the same handler object is kept across
                    // recompositions; it adds or removes this id to match the new checked value.
                    SelectionToggle(question, selectedIds)
                },
            )
        }
        // weight(1f) gives the text column whatever width the checkbox or icon button leaves.
        Column(modifier = Modifier.weight(1f).padding(12.dp)) {
            ListStemText(
                question.stemLatex,
                Modifier.fillMaxWidth(),
                2,
            )
            // Caption joins the type name plus the 题 suffix and the source label with a middle
            // dot.
            Text(
                text = "${typeName(question.questionType)}题 · ${
                    sourceLabel(question.source)
                }",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (!selectMode.value) {
            IconButton(
                onClick = remember(question) {
                    // Only records the question; whatever reads toDelete decides what happens
                    // next.
                    DeleteQuestionAction(question, toDelete)
                },
            ) {
                Icon(Icons.Filled.Delete, contentDescription = null)
            }
        }
    }
}
