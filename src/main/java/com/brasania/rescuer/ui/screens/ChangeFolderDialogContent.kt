/*
 * Renders a dialog body for moving a question: a name field with a button for a new folder, one
 * row per existing folder, and a top-level option. The caller owns the typed name, the folder list
 * and the question's current folder id as MutableState, so recomposition follows their changes.
 * Every choice forwards the scope, repository, question, both callbacks and current to
 * createAndMove or moveTo.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brasania.rescuer.data.model.Folder
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.ui.theme.BrutalButton

import kotlinx.coroutines.CoroutineScope

@Composable
private fun ChangeFolderDialogContent(
    scope: CoroutineScope,
    repository: Repository,
    question: Question,
    current: MutableState<Long?>,
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
    newName: MutableState<String>,
    folders: MutableState<List<Folder>>,
) {
    // The 420dp height cap plus vertical scrolling keeps a long folder list inside the dialog
    // instead of stretching it.
    Column(
        modifier = Modifier
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // 顶部：新建文件夹并直接移动入内
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the field all row width left after the spacer and button.
            OutlinedTextField(
                value = newName.value,
                onValueChange = { newName.value = it },
                modifier = Modifier.weight(1f),
                label = { Text("新建文件夹名称") },
                singleLine = true,
            )
            Spacer(Modifier.width(8.dp))
            // Enabled only when the name has a non-whitespace character, so "  " keeps it
            // disabled; the click reads newName.value at that moment.
            BrutalButton(
                onClick = { createAndMove(scope, repository, question, onSaved, onDismiss, current, newName.value) },
                enabled = newName.value.isNotBlank(),
            ) { Text("新建并移入") }
        }
        // With no folders a hint replaces the rows, leaving the create row as the only way
        // forward.
        if (folders.value.isEmpty()) {
            Text("还没有文件夹，先在上面新建一个。")
        } else {
            // A row whose id equals current.value is marked selected and gets the current suffix;
            // clicking it still calls moveTo with that id.
            folders.value.forEach { f ->
                PickRow(
                    label = if (current.value != f.id) f.name else "${f.name}（当前）",
                    selected = current.value == f.id,
                    onClick = { moveTo(scope, repository, question, onSaved, onDismiss, current, f.id) },
                )
            }
        }
        // 仅当当前位于文件夹内时出现「无文件夹」选项，移动到顶层
        if (current.value != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Passing null as the target id stands for the top level, so this appears only
                // when current is non-null.
                TextButton(
                    onClick = { moveTo(scope, repository, question, onSaved, onDismiss, current, null) }
                ) { Text("无文件夹（移到顶层）") }
            }
        }
    }
}
