/*
 * Lays out one question row whose controls follow the caller-owned selectMode state. While
 * selecting it shows a checkbox that edits selectedIds; otherwise it shows a delete button that
 * records the question in toDelete. Both callbacks are built once per question through
 * remember(q).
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

/** Card body for one question: checkbox in select mode, otherwise a delete button. */
@Composable
internal fun ColumnScope.QuestionCardContent(
    q: Question,
    selectMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<Long>>,
    toDelete: MutableState<Question?>,
) {
    Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically) {
        // Checked state comes from whether q.id is in selectedIds, so each toggle recomposes the
        // box from the new set.
        if (selectMode.value) Checkbox(checked = q.id in selectedIds.value, onCheckedChange = remember(q) {
            QuestionSelectionChange(q, selectedIds)
        })
        // weight(1f) lets the text column take the space left beside the checkbox or delete
        // button.
        Column(modifier = Modifier.weight(1f).padding(12.dp)) {
            ListStemText(q.stemLatex, Modifier.fillMaxWidth(), 2)
            Text(text = "${typeName(q.questionType)}题 · ${sourceLabel(q.source)}", style = MaterialTheme.typography.bodySmall)
        }
        // The button only stages the question in toDelete and removes nothing itself.
        if (!selectMode.value) IconButton(onClick = remember(q) { QuestionDeleteClick(q, toDelete) }) {
            Icon(imageVector = Icons.Default.Delete, contentDescription = "删除")
        }
    }
}
