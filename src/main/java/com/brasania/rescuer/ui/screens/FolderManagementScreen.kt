/*
 * Lists every folder with how many questions it holds, and lets the user create, rename or delete
 * one. Each write bumps the reload counter, which keys the LaunchedEffect, so the list is fetched
 * again after the write. The rename and delete dialogs show while their state holds a folder and
 * close when it is set back to null.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import com.brasania.rescuer.data.model.Folder
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.ui.theme.BrutalCard
import kotlinx.coroutines.launch

/** 文件夹管理：新建、改名、删除（删夹子不删题，题回到顶层）。 */
@Composable
fun FolderManagementScreen(repo: Repository, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Bumping this counter reruns the load; its value is not read for anything else.
    var reload by remember { mutableIntStateOf(0) }
    var folders by remember { mutableStateOf(emptyList<Pair<Folder, Int>>()) }
    var renaming by remember { mutableStateOf<Folder?>(null) }
    var deleting by remember { mutableStateOf<Folder?>(null) }
    LaunchedEffect(reload) {
        // Counts come from loading each folder's full question list, one query per folder in turn.
        folders = repo.folderDao.getAll().map { it to repo.questionDao.getByFolder(it.id).size }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Text("←") }
            ScreenTitle("文件夹")
        }
        CreateNameField("新文件夹名称", "新建") { name -> repo.folderDao.insert(Folder(name = name)); reload++ }
        // folders starts empty, so this empty state also shows until the first load finishes.
        if (folders.isEmpty()) EmptyState("还没有文件夹", "在上面输入名称新建一个")
        folders.forEach { (f, count) ->
            BrutalCard(Modifier.fillMaxWidth()) {
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(f.name, style = MaterialTheme.typography.titleSmall)
                        Text("$count 题", style = MaterialTheme.typography.labelSmall)
                    }
                    TextButton(onClick = { renaming = f }) { Text("改名") }
                    TextButton(onClick = { deleting = f }) { Text("删除") }
                }
            }
        }
    }

    // The dialog is cleared and the list reloaded only after rename returns, inside the launched
    // coroutine.
    renaming?.let { f ->
        RenameDialog(f.name, { renaming = null }) { name ->
            scope.launch { repo.folderDao.rename(f.id, name); renaming = null; reload++ }
        }
    }
    deleting?.let { f ->
        ConfirmDialog("删除文件夹", "删除「${f.name}」？里面的题会保留，回到顶层。", { deleting = null }) {
            scope.launch {
                // Questions are detached from the folder before its row is deleted, with both
                // steps in one inTransaction block, so the questions end up at the top level.
                repo.inTransaction { repo.questionDao.clearFolder(f.id); repo.folderDao.deleteById(f.id) }
                deleting = null; reload++
            }
        }
    }
}
