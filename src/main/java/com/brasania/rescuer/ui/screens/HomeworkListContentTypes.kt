package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.brasania.rescuer.data.model.Homework
import com.brasania.rescuer.ui.theme.*

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun HomeworkListContent(
    folderPath: String,
    uiState: HomeworkHomeUiState,
    scope: CoroutineScope,
    renaming: MutableState<Homework?>,
    deleting: MutableState<Homework?>,
    onOpenFolder: (String) -> Unit,
    onOpenHomework: (Homework) -> Unit
) {
    // Rows are rebuilt only when uiState or folderPath changes. Rows of any type other than
    // FolderRow or HomeworkRow are dropped by the two filters below.
    val rows = remember(uiState, folderPath) { folderRows(uiState.homeworks, uiState.progress, folderPath) }
    val folders = rows.filterIsInstance<FolderRow>()
    val assignments = rows.filterIsInstance<HomeworkRow>()

    LazyColumn(modifier = Modifier.fillMaxWidth(), contentPadding = Spacing.pageContent, verticalArrangement = Arrangement.spacedBy(Spacing.lg)) {
        if (folders.isEmpty() && assignments.isEmpty()) {
            item { EmptyState(title = "이 단원에는", message = "과제가 없습니다.") }
            // Leaving the builder here makes the empty state the only item, with no section
            // headers.
            return@LazyColumn
        }
        if (folders.isNotEmpty()) {
            item { Box { DotPad4 { DittoLabel(text = "TEXTBOOKS", color = AccentPine) } } }
            // Keys must be unique across the whole list, headers aside. A folder name that equals
            // a homework UID, or two folders with the same name, makes LazyColumn throw at
            // runtime. contentType means composed rows are reused only between rows of the same
            // kind.
            items(folders, contentType = { "folder" }, key = { it.name }) { row ->
                FolderListTile(row = row, onClick = { onOpenFolder(row.name) })
            }
        }
        if (assignments.isNotEmpty()) {
            // The extra top gap appears only when the textbook section sits above this one.
            item { Box(modifier = Modifier.padding(top = if (folders.isNotEmpty()) Spacing.md else Spacing.zero)) { DotPad4 { DittoLabel(text = "ASSIGNMENTS", color = AccentCoral) } } }
            items(items = assignments, contentType = { "homework" }, key = { it.homework.UID }) { row ->
                val homework = row.homework
                val progress = row.progress
                BrutalCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onOpenHomework(homework) }
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(Spacing.lg)) {
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                            // weight(1f) gives the text whatever width the action dots leave.
                            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Spacing.xxs)) {
                                // A null or blank due date both show the no-deadline label.
                                DittoLabel(text = homework.dueDate?.takeIf(String::isNotBlank) ?: "마감 없음", color = AccentPine)
                                Text(homework.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black, overflow = TextOverflow.Ellipsis, maxLines = 2)
                            }
                            HomeworkListActionDots(homework = homework, renaming = renaming, deleting = deleting)
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(Spacing.xxs)) {
                            DittoLabel(text = "PROGRESS", color = AccentPine)
                            HomeworkProgressSegments(progress)
                            Text("${progress.submitted} / ${progress.total} · 미제출 ${progress.missing}명", style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}
