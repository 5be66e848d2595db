/*
 * Shows the homework list for a repository and lets the user open, rename or delete each entry. A
 * HomeworkService built from the repository supplies the list and each homework's progress, and
 * one effect loads them into `rows`. The effect reruns when the `refresh` counter or `regenKey`
 * changes. The rename and delete dialogs are driven by nullable state holding the homework being
 * acted on. Confirming either one launches a coroutine that calls the service, closes the dialog
 * and bumps `refresh`, which reloads the list.
 */
package com.brasania.rescuer.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.data.model.Homework
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.domain.service.HomeworkService
import kotlinx.coroutines.launch

/** 作业列表：打开 / 重命名 / 删除 */
@Composable
fun HomeworkListScreen(
    repo: Repository,
    onOpen: (Homework) -> Unit,
    onBack: (() -> Unit)? = null,   // 为 null 时不挂系统返回键，也不显示返回按钮
    regenKey: Any? = null,           // 变化时触发重载
) {
    // The service is rebuilt only when a different `repo` instance is passed in, so it survives
    // recompositions.
    val service = remember(repo) { HomeworkService(repo) }
    val scope = rememberCoroutineScope()
    var rows by remember { mutableStateOf<List<HomeworkRow>>(emptyList()) }
    // Incrementing this counter is how the screen reloads itself: the refresh button, a saved
    // rename and a confirmed delete each add one.
    var refresh by remember { mutableIntStateOf(0) }
    // A non-null value opens the rename dialog for that homework, and setting it back to null
    // closes it.
    var renaming by remember { mutableStateOf<Homework?>(null) }
    // Works like `renaming`, for the delete confirmation dialog.
    var deleting by remember { mutableStateOf<Homework?>(null) }
    var loaded by remember { mutableStateOf(false) }   // 首次加载完成前先不出空态，避免"先空后闪"

    // A change in either key cancels any load still running and starts a new one.
    LaunchedEffect(refresh, regenKey) {
        // Progress is fetched one homework at a time after the list call, so three homeworks cost
        // one list call plus three progress calls.
        rows = service.list().map { hw -> HomeworkRow(hw, service.progress(hw.id)) }
        loaded = true
    }

    // The system back handler is registered only when a back callback was supplied.
    if (onBack != null) BackHandler { onBack() }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (onBack != null) IconButton(onClick = onBack) { BackpackIcon("返回") }
            Text("作业", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
            TextButton(onClick = { refresh++ }) { BackpackIcon("刷新", size = 12.dp) }
        }
        // Before the first load finishes, this falls through to the empty LazyColumn, which draws
        // nothing, instead of flashing the empty-state text.
        if (loaded && rows.isEmpty()) {
            Spacer(Modifier.height(24.dp))
            Text(
                "还没有作业。\n导入一批题之后会问你要不要把它们放进一个作业里。",
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            LazyColumn(
                Modifier.padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Rows are keyed by homework id so their item state follows the same homework
                // across reloads, and LazyColumn requires these keys to be unique.
                items(rows, key = { it.homework.id }) { row ->
                    Surface(tonalElevation = 1.dp, shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.fillMaxWidth().clickable(onClick = OpenHomeworkClick(onOpen, row.homework))) {
                        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(row.homework.name, style = MaterialTheme.typography.titleMedium)
                                LinearProgressIndicator(progress = ProgressRatio(row.progress),
                                    modifier = Modifier.fillMaxWidth(0.75f).padding(vertical = 6.dp))
                                Text("共 ${row.homework.questionCount} 题 · 做过 ${row.progress.attempted} · 对 ${row.progress.solved}",
                                    style = MaterialTheme.typography.labelMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            // Tapping only records which homework to act on, and the dialogs near
                            // the bottom of the function react to that state.
                            TextButton(onClick = { renaming = row.homework }) { BackpackIcon("改名", size = 12.dp) }
                            IconButton(onClick = { deleting = row.homework }) { WrongIcon("删除") }
                        }
                    }
                }
            }
        }
    }

    // The text field state is keyed on the homework id, so opening the dialog for another homework
    // starts from that homework's current name.
    renaming?.let { hw ->
        var name by remember(hw.id) { mutableStateOf(hw.name) }
        // Save passes the trimmed text, so "  Math " is stored as "Math" and a blank entry reaches
        // rename as an empty string. The dialog stays open until the rename call returns.
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text("重命名作业") },
            text = { OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), placeholder = { Text("作业名称") }) },
            confirmButton = {
                TextButton(onClick = { scope.launch { service.rename(hw.id, name.trim()); renaming = null; refresh++ } }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text("取消") } },
        )
    }

    // Confirming delete calls the service first, then closes the dialog and bumps `refresh`, so
    // the deleted row disappears on the reload.
    deleting?.let { hw ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("删除作业「${hw.name}」？") },
            text = { Text("只删这个分组，里面的 ${hw.questionCount} 道题会留在题库里。") },
            confirmButton = {
                TextButton(onClick = { scope.launch { service.delete(hw.id); deleting = null; refresh++ } }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("取消") } },
        )
    }

}
