/*
 * Two Compose dialogs edit one question. The first keeps a draft of its type, chapter and
 * knowledge point and writes only the changed parts when Save is tapped. The second moves the
 * question to another folder as soon as a row is tapped, and can create the folder first. Both
 * load their choice lists from the Repository DAOs in a LaunchedEffect keyed on the question id
 * and draw single-choice rows with PickRow. ChangeFolderDialog hands its selected-folder
 * MutableState to moveTo and createAndMove, which set it after the database write and then call
 * onSaved and onDismiss.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brasania.rescuer.data.model.Chapter
import com.brasania.rescuer.data.model.Folder
import com.brasania.rescuer.data.model.KnowledgePoint
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.model.QuestionType
import com.brasania.rescuer.data.repo.Repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 编辑题目：题型 + 归属（章节/知识点）。 */
@Composable
internal fun EditQuestionDialog(
    repo: Repository,
    question: Question,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    // The draft fields are keyed on question.id, so opening the dialog for a different question
    // reseeds them from that question. The loaded lists are not keyed and are refilled by the
    // effect below.
    var qType by remember(question.id) { mutableStateOf(question.questionType) }
    var chapterId by remember(question.id) { mutableStateOf(question.chapterId) }
    var kpId by remember(question.id) { mutableStateOf(question.knowledgePointId) }
    var chapters by remember { mutableStateOf(emptyList<Chapter>()) }
    var kps by remember { mutableStateOf(emptyList<KnowledgePoint>()) }
    val scope = rememberCoroutineScope()
    // Runs once per question id. Until both reads finish, the lists are empty, so the "no
    // chapters" hint shows briefly.
    LaunchedEffect(question.id) {
        chapters = repo.chapterDao.getAll()
        kps = repo.knowledgePointDao.getAll()
    }
    // 章节变了就清知识点（避免指向别的章节的知识点）。
    fun pickChapter(id: Long?) { if (id != chapterId) { chapterId = id; kpId = null } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("编辑题目") },
        text = {
            Column(
                // 限高 460dp，内容超出时可滚动。
                modifier = Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("题型", style = MaterialTheme.typography.titleSmall)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each QuestionType entry gets one chip. Tapping a chip changes only the draft
                    // qType, and nothing is written until Save.
                    QuestionType.entries.forEach { t ->
                        FilterChip(
                            selected = qType == t,
                            onClick = { qType = t },
                            label = { Text(t.label()) },
                        )
                    }
                }
                Text("章节", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))
                if (chapters.isEmpty()) {
                    Text("还没有章节，先去题库导入或新建", style = MaterialTheme.typography.bodySmall)
                } else {
                    // The "not in a chapter" row sets chapterId to null. Through pickChapter this
                    // also clears kpId.
                    PickRow("未归类到章节", chapterId == null) { pickChapter(null) }
                    chapters.forEach { ch ->
                        PickRow(ch.name, chapterId == ch.id) { pickChapter(ch.id) }
                    }
                }
                Text("知识点", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))
                // Filters by the draft chapter, so with chapterId 3 only knowledge points whose
                // chapterId is 3 are offered. When the draft chapter is null, the first when
                // branch shows a hint instead of any knowledge points.
                val inChapter = kps.filter { it.chapterId == chapterId }
                when {
                    chapterId == null -> Text("先选章节才能选知识点", style = MaterialTheme.typography.bodySmall)
                    inChapter.isEmpty() -> Text("这一章还没有知识点", style = MaterialTheme.typography.bodySmall)
                    else -> {
                        PickRow("不指定知识点", kpId == null) { kpId = null }
                        inChapter.forEach { kp ->
                            PickRow(kp.name, kpId == kp.id) { kpId = kp.id }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    // 题型：原地改（选项/答案原样）。
                    if (qType != question.questionType) {
                        // Writes a copy of the question passed in with only questionType replaced.
                        // The row is not reloaded first.
                        repo.questionDao.update(question.copy(questionType = qType))
                    }
                    // 归属。
                    val changed = chapterId != question.chapterId || kpId != question.knowledgePointId
                    // retag always receives both ids. If only the knowledge point changed, the
                    // unchanged chapterId is still passed. It runs after the type update inside
                    // the same coroutine.
                    if (changed) repo.retag(question.id, chapterId, kpId)
                    // 两者皆未变时不回传保存。
                    if (qType != question.questionType || changed) onSaved()
                    // Closes the dialog whether or not anything was written, and only after the
                    // writes above have finished.
                    onDismiss()
                }
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 一行单选（●选中 / ○未选）。 */
@Composable
internal fun PickRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // A selected row is shown by its glyph prefix and the primary colour. Because padding comes
    // after clickable, the 8dp vertical padding is part of the touch area.
    Text(
        text = (if (selected) "● " else "○ ") + label,
        style = MaterialTheme.typography.bodyMedium,
        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
        modifier = Modifier.fillMaxWidth().clickable { onClick() }.padding(vertical = 8.dp),
    )
}

/** 改归属：把这题移到另一文件夹；可选当场新建文件夹再移入。 */
@Composable
internal fun ChangeFolderDialog(
    repo: Repository,
    question: Question,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    var folders by remember { mutableStateOf(emptyList<Folder>()) }
    // The state is kept as a MutableState object rather than a delegated var, so moveTo can set it
    // after the database update.
    val currentFolderId = remember(question.id) { mutableStateOf(question.folderId) }
    var newName by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Loads the folder list once per question id. Until it returns, only the "unfiled" row is
    // shown.
    LaunchedEffect(question.id) { folders = repo.folderDao.getAll() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("改归属") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // There is no confirm step: a tap writes the change and closes the dialog. Tapping
                // the folder that is already current still rewrites the row and calls onSaved.
                PickRow("未归类（不算整套）", currentFolderId.value == null) { moveTo(scope, repo, question, onSaved, onDismiss, currentFolderId, null) }
                folders.forEach { f -> PickRow(f.name, currentFolderId.value == f.id) { moveTo(scope, repo, question, onSaved, onDismiss, currentFolderId, f.id) } }
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                OutlinedTextField(
                    value = newName,
                    onValueChange = { newName = it },
                    label = { Text("新建文件夹并移入") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The button is disabled for blank input, and createAndMove also trims the name
                // and returns early when it is empty.
                TextButton(onClick = { createAndMove(scope, repo, question, onSaved, onDismiss, currentFolderId, newName) }, enabled = newName.isNotBlank()) { Text("新建并移入") }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
    )
}

/**
 * Fetches the stored row by id and updates that row, rather than the question object captured when
 * the dialog opened. If the row is not found, nothing is written, but the state is still set and
 * both callbacks still fire.
 */
internal fun moveTo(
    scope: CoroutineScope, repo: Repository, question: Question, onSaved: () -> Unit, onDismiss: () -> Unit,
    current: MutableState<Long?>, folderId: Long?,
) {
    scope.launch {
        repo.questionDao.getById(question.id)?.let {
            repo.questionDao.update(it.copy(folderId = folderId))
        }
        current.value = folderId
        onSaved()
        onDismiss()
    }
}

/**
 * The name is trimmed before it is stored, so "  Math " becomes "Math".
 */
internal fun createAndMove(
    scope: CoroutineScope, repo: Repository, question: Question, onSaved: () -> Unit, onDismiss: () -> Unit,
    current: MutableState<Long?>, newName: String,
) {
    val name = newName.trim()
    if (name.isEmpty()) return
    scope.launch {
        // The id returned by insert becomes the target folder. moveTo launches its own coroutine
        // in the same scope, so the move starts only after the insert has returned.
        val id = repo.folderDao.insert(Folder(name = name))
        moveTo(scope, repo, question, onSaved, onDismiss, current, id)
    }
}
