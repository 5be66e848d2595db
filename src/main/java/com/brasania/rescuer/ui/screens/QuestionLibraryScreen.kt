/*
 * Shows the question bank as a searchable grid with a multi-select mode. Selected questions can be
 * deleted, given a new type, filed into the catalogue, or moved to a folder one at a time. All
 * data is loaded in one LaunchedEffect keyed on a refresh counter and the search query. Every
 * action that changes data increments that counter to force a reload. Selection and pending-delete
 * state are MutableState holders shared by reference with the grid builder and the dialogs, which
 * read and write them directly. Each dialog is shown while its flag is true or its target question
 * is non-null.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.data.model.Chapter
import com.brasania.rescuer.data.model.KnowledgePoint
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.domain.service.ClassifyService
import kotlinx.coroutines.launch

/** 题库：按题型分组浏览、搜索、多选后删除 / 改题型 / 归目录 / 移到文件夹，点题打开。 */
@Composable
fun QuestionLibraryScreen(repo: Repository, onOpen: (Question) -> Unit, onManageFolders: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    // Only changes to this counter matter, not its value. Any increment restarts the loading
    // effect below.
    val refresh = remember { mutableIntStateOf(0) }
    val selectMode = remember { mutableStateOf(false) }
    // The set is immutable and replaced as a whole, so every change is a new value that Compose
    // observes.
    val selectedIds = remember { mutableStateOf(setOf<Long>()) }
    val toDelete = remember { mutableStateOf<Question?>(null) }
    val showBatchDelete = remember { mutableStateOf(false) }
    var questions by remember { mutableStateOf(emptyList<Question>()) }
    var shown by remember { mutableStateOf(emptyList<Question>()) }
    var chapters by remember { mutableStateOf(emptyList<Chapter>()) }
    var points by remember { mutableStateOf(emptyList<KnowledgePoint>()) }
    var query by remember { mutableStateOf("") }
    var showType by remember { mutableStateOf(false) }
    var showCatalog by remember { mutableStateOf(false) }
    var moving by remember { mutableStateOf<Question?>(null) }
    var tip by remember { mutableStateOf("") }
    // ClassifyService is rebuilt only when repo changes, and the batch type and catalogue dialogs
    // use it.
    val classify = remember(repo) { ClassifyService(repo) }

    // Each keystroke changes query and restarts this effect, which cancels the previous load. A
    // blank query shows the full list in DAO order. Otherwise the trimmed query's results are
    // sorted by id, for example ids 9, 2, 5 become 2, 5, 9. questions always holds the full list,
    // used by the grid and by the folder-move lookup.
    LaunchedEffect(refresh.intValue, query) {
        questions = repo.questionDao.getAll()
        shown = if (query.isBlank()) questions else repo.questionDao.search(query.trim()).sortedBy { it.id }
        chapters = repo.chapterDao.getAll()
        points = repo.knowledgePointDao.getAll()
    }
    // The grid is rebuilt only when shown, questions or onOpen change. Selection changes reach it
    // through the shared MutableState holders, not through rebuilding. The result is invoked with
    // the BoxWithConstraints scope further down.
    val grid = remember(shown, questions, onOpen) { QuestionGridContent(shown, questions, onOpen, selectMode, selectedIds, toDelete) }
    // This snapshot is recomputed on every recomposition. The batch buttons and dialogs use it for
    // enablement, counts and targets.
    val ids = selectedIds.value.toList()

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        // 左上角留给外层的返回按钮
        Row(Modifier.fillMaxWidth().padding(start = 40.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { ScreenTitle("题库") }
            TextButton(onClick = onManageFolders) { Text("文件夹") }
            // Toggling in either direction clears the selection, so multi-select always starts
            // empty.
            TextButton(onClick = { selectMode.value = !selectMode.value; selectedIds.value = emptySet() }) {
                Text(if (selectMode.value) "完成" else "多选")
            }
        }
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("搜索题干") }, singleLine = true)
        if (selectMode.value) {
            Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                Text("已选 ${ids.size} 题")
                // All batch actions except the folder move need at least one selected question.
                TextButton(onClick = { showBatchDelete.value = true }, enabled = ids.isNotEmpty()) { Text("删除所选") }
                TextButton(onClick = { showType = true }, enabled = ids.isNotEmpty()) { Text("改题型") }
                TextButton(onClick = { showCatalog = true }, enabled = ids.isNotEmpty()) { Text("归目录") }
                // 文件夹一次移一道（改归属对话框按单题工作）
                TextButton(onClick = { moving = questions.firstOrNull { it.id == ids.single() } }, enabled = ids.size == 1) { Text("移到文件夹") }
            }
        }
        if (tip.isNotBlank()) Text(tip)
        // weight(1f) gives the grid whatever height is left under the header, search field and
        // tip.
        BoxWithConstraints(Modifier.weight(1f).padding(top = 8.dp)) { grid(this) }
    }

    // The grid receives toDelete, so it can open this single-question confirmation.
    // DeleteQuestionButton gets toDelete and refresh to clear the dialog and reload.
    if (toDelete.value != null) {
        AlertDialog(
            onDismissRequest = { toDelete.value = null },
            title = { Text("删除这道题？") },
            text = { Text("删除后不能恢复。") },
            confirmButton = { DeleteQuestionButton(scope, repo, toDelete, refresh) },
            dismissButton = { TextButton(onClick = { toDelete.value = null }) { CancelLabel() } },
        )
    }
    if (showBatchDelete.value) {
        // The count in the message is the current selection size. The delete routine receives the
        // selection, the dialog flag and the refresh counter, so it can reset them.
        ConfirmDialog("删除所选", "删除选中的 ${ids.size} 道题？删除后不能恢复。", { showBatchDelete.value = false }) {
            scope.launch { deleteSelectedQuestions(repo, selectedIds, showBatchDelete, refresh) }
        }
    }
    // On completion, the returned message becomes the tip, the dialog closes and the list reloads.
    // The tip stays until another batch action replaces it.
    if (showType) BatchTypeDialog(classify, ids, { showType = false }) { msg -> tip = msg; showType = false; refresh.intValue++ }
    if (showCatalog) BatchCatalogDialog(classify, ids, chapters, points, { showCatalog = false }) { msg -> tip = msg; showCatalog = false; refresh.intValue++ }
    // The dialog stays shown while moving is non-null, and its completion callback only triggers a
    // reload.
    moving?.let { q -> ChangeFolderDialog(repo, q, { moving = null }) { refresh.intValue++ } }
}
