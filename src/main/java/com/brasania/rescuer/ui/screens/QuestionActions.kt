/*
 * Two dialogs act on one question. FolderDialog loads the folders once, then either creates a
 * folder from the typed name or takes a tapped existing one, saves the question with that folderId
 * and closes. SameTopicDialog lists the other questions that share its knowledge point. All
 * database work runs in coroutines, from LaunchedEffect or a remembered scope, never directly
 * during composition.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.data.model.Folder
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.domain.LatexNormalizer
import com.brasania.rescuer.domain.LatexTextifier
import com.brasania.rescuer.ui.theme.BrutalButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun FolderDialog(repo: Repository, question: Question, onDismiss: () -> Unit) {
    var folders by remember { mutableStateOf<List<Folder>>(emptyList()) }
    var newName by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the list loads once each time the dialog enters composition and is not
    // reloaded while it stays open.
    LaunchedEffect(Unit) { folders = repo.folderDao.getAll() }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("完成") } },
        title = { Text("加入文件夹") },
        text = {
            Column {
                Row {
                    OutlinedTextField(
                        value = newName, onValueChange = { newName = it },
                        modifier = Modifier.weight(1f), label = { Text("新建文件夹") },
                    )
                    BrutalButton(onClick = {
                        if (newName.isNotBlank()) scope.launch {
                            // The name is trimmed before saving, so "  数学 " is stored as "数学", and
                            // the id returned by insert becomes the question's folderId.
                            val id = repo.folderDao.insert(Folder(name = newName.trim()))
                            // onDismiss runs only after the update finishes, so the dialog closes
                            // only once the question has been saved.
                            repo.questionDao.update(question.copy(folderId = id)); onDismiss()
                        }
                    }, enabled = newName.isNotBlank()) { Text("创建并加入") }
                }
                folders.forEach { f ->
                    TextButton(onClick = { assign(scope, repo, question, onDismiss, f.id) },
                        modifier = Modifier.fillMaxWidth()) { Text(f.name) }
                }
                // This text also shows briefly before the first load finishes, since folders
                // starts empty.
                if (folders.isEmpty()) Text("还没有文件夹，先新建一个")
            }
        },
    )
}

/**
 * Every existing-folder button uses this. It copies the question with only folderId changed and
 * dismisses once the update has run.
 */
private fun assign(scope: CoroutineScope, repo: Repository, q: Question, onDismiss: () -> Unit, folderId: Long) {
    scope.launch { repo.questionDao.update(q.copy(folderId = folderId)); onDismiss() }
}

@Composable
fun SameTopicDialog(repo: Repository, question: Question, onDismiss: () -> Unit) {
    var same by remember { mutableStateOf<List<Question>>(emptyList()) }
    // Keyed on question.id, so showing a different question restarts the query.
    LaunchedEffect(question.id) {
        val kpId = question.knowledgePointId
        // A question with no knowledge point gets an empty list. Otherwise it is removed from its
        // own results, so a point holding 3 questions shows 2.
        same = if (kpId == null) emptyList()
        else repo.questionDao.getByKnowledgePoint(kpId).filter { it.id != question.id }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("完成") } },
        title = { Text("同类题（共 ${same.size} 道）") },
        text = {
            if (same.isEmpty()) {
                Text("题库里还没有同类题，可点「AI 出同类题」生成")
            } else Column {
                // The title counts every match but only the first 20 are listed, so 35 matches
                // shows "共 35 道" with 20 rows. Each stem is cleaned, turned into text and cut to
                // two lines.
                same.take(20).forEach { q ->
                    Text(LatexTextifier.toText(LatexNormalizer.cleanLatex(q.stemLatex)),
                        maxLines = 2, modifier = Modifier.fillMaxWidth())
                }
            }
        },
    )
}
