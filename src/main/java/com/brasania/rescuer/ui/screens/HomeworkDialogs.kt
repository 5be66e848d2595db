/*
 * Offers, after an import, to group the imported question ids into a homework: either a new one
 * created under an editable name, or an existing one picked from the service's list.
 * AskHomeworkDialog keeps the chosen Mode, the name, the fetched list and a busy flag as
 * remembered state. Picking a row changes mode, which decides which inputs show and triggers the
 * list fetch. Confirm runs the service calls in a coroutine, reports a summary through onDone and
 * then calls onDismiss, so callers get onDone before onDismiss. ModeRow draws each selectable row
 * as a bordered box with a text radio mark.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import com.brasania.rescuer.data.model.Homework
import com.brasania.rescuer.domain.service.HomeworkService

import kotlinx.coroutines.launch

/**
 * 导入完成后问一句：要不要把这批题攒成一份作业？
 *
 * 一个对话框两种去向：「加入已有作业」单选挑现成的作业往里加；
 * 点「建一个新作业」再展开名字输入框。
 *
 * 不建也行——题目已经进题库了，照样按章节/题型刷得到。
 */
@Composable
fun AskHomeworkDialog(
    service: HomeworkService,
    questionIds: List<Long>,
    sourceName: String,
    onDismiss: () -> Unit,
    onDone: (String) -> Unit,
) {
    // Coroutine scope tied to the dialog's composition; confirm launches the service calls in it
    // rather than running them in the click callback.
    val scope = rememberCoroutineScope()
    // 单选：要么「建一个新的」，要么「收进现有的哪一个」。默认建新的。
    var mode by remember { mutableStateOf<Mode>(Mode.New) }
    // Seeded once from service.defaultName(); remember keeps the user's edits across
    // recompositions.
    var name by remember { mutableStateOf(service.defaultName()) }
    // Empty until the first switch into Existing mode, then filled by the effect below.
    var existing by remember { mutableStateOf<List<Homework>>(emptyList()) }
    // True from a confirm click until the launched work finishes; it blocks repeat confirms and
    // both ways of closing the dialog.
    var busy by remember { mutableStateOf(false) }

    // Keyed on mode, so it reruns on every mode change, including picking a different row. The
    // isEmpty check skips later fetches, but a fetch that returns no homework leaves the list
    // empty, so the next mode change fetches again.
    LaunchedEffect(mode) {
        // 切到「加入已有」时才去拉作业列表，只拉一次。
        if (mode is Mode.Existing && existing.isEmpty()) {
            existing = service.list()
        }
    }

    // 只列已存进库的作业（id > 0）。
    val available = existing.filter { it.id > 0 }

    // Local function rebuilt on each recomposition, so when clicked it reads the current mode,
    // name and available list.
    fun confirm() {
        // Returning early and setting busy before launching keeps a second click from starting a
        // second create or add.
        if (busy) return
        busy = true
        scope.launch {
            when (val m = mode) {
                is Mode.New -> {
                    val hwId = service.create(name, questionIds, sourceName)
                    // 以存下来的名字为准，取不到就用输入的。
                    val finalName = service.get(hwId)?.name ?: name
                    onDone("已建作业「${finalName}」，共 ${questionIds.size} 道题")
                }
                is Mode.Existing -> {
                    // Looks the id up again in the filtered list, so a selection that is no longer
                    // listed, or an id not above zero, lands in the not-found branch.
                    val target = available.find { it.id == m.homeworkId }
                    if (target == null) {
                        onDone("没找到那个作业")
                        // This path leaves the coroutine early, so it resets busy and dismisses
                        // here instead of reaching the shared tail below.
                        busy = false; onDismiss(); return@launch
                    }
                    // The returned count picks the message: 0 gives the already-there text, and
                    // any other value is shown as the number newly added.
                    val added = service.addQuestions(target.id, questionIds)
                    onDone(
                        if (added == 0) "这些题已经在「${target.name}」里了"
                        else "已加入作业「${target.name}」，新增 $added 道题",
                    )
                }
            }
            // Shared tail for both branches: clear busy, then close, in each case after onDone has
            // run.
            busy = false
            onDismiss()
        }
    }

    // Outside taps and back go through onDismissRequest and are ignored while busy; the skip
    // button is disabled for the same reason.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("这次导入的 ${questionIds.size} 道题") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "可以把它们归成一次作业，方便以后整套重做、也能看这次做了多少。",
                    style = MaterialTheme.typography.bodySmall,
                )

                // 选项 A：建一个新的
                val isNew = mode is Mode.New
                ModeRow(
                    label = "建一个新作业",
                    selected = isNew,
                    onClick = { mode = Mode.New },
                )
                // The name field shows only while New is selected; switching away and back keeps
                // its earlier text, because it lives in name.
                if (mode is Mode.New) {
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        label = { Text("作业名") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                // 选项 B：收进现有的
                val isExisting = mode is Mode.Existing
                ModeRow(
                    label = "加入已有作业",
                    selected = isExisting,
                    onClick = { mode = Mode.Existing() },
                )
                if (mode is Mode.Existing) {
                    // Shown both while the first fetch is still running and when no stored
                    // homework exists, since both leave available empty.
                    if (available.isEmpty()) {
                        Text(
                            "还没有别的作业。先建一个新的吧。",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        // Caps the list at 168dp and scrolls beyond that, so a long list stays
                        // within that height.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 168.dp)
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            for (hw in available) {
                                // A row is marked only when the mode is Existing and carries
                                // exactly this homework's id; in New mode every row is unmarked.
                                val selected = (mode as? Mode.Existing)?.homeworkId == hw.id
                                ModeRow(
                                    label = "${hw.name}\u3000(${hw.questionCount} 道)",
                                    selected = selected,
                                    onClick = { mode = Mode.Existing(hw.id) },
                                )
                            }
                        }
                    }
                }

                Text(
                    "不建也行 —— 题目已经进题库了，按章节/题型照样能刷到。",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = .6f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        confirmButton = {
            // 「建新的」要有名字，「加入已有」要勾中一个作业，否则禁用确定。
            val enabled = when (val m = mode) {
                is Mode.New -> name.isNotBlank()
                is Mode.Existing -> available.any { it.id == m.homeworkId }
            }
            TextButton(onClick = ::confirm, enabled = enabled && !busy) {
                Text(if (busy) "处理中…" else "确定")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text("跳过") }
        },
    )
}

/**
 * Draws one choice. Clip comes before background so the tint follows the 9dp rounded shape. The
 * border is thicker and primary-coloured when selected. pointerInput sits before padding, so a tap
 * anywhere in the padded box counts.
 */
@Composable
private fun ModeRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // 整行都能点选。
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(9.dp))
            .background(
                if (selected)
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)
                else
                    Color.Transparent,
            )
            .then(
                if (selected)
                    Modifier.border(1.5.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(9.dp))
                else
                    Modifier.border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = .3f), RoundedCornerShape(9.dp)),
            )
            .pointerInput(Unit) { detectTapGestures(onTap = { onClick() }) }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 自己画一个简易单选圈。
            Text(
                text = if (selected) "● " else "○ ",
                style = MaterialTheme.typography.bodySmall,
            )
            // The label can hold the homework name and its count separated by an ideographic
            // space, as built by the caller above.
            Text(label, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
