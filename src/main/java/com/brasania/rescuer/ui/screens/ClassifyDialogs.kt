/*
 * Two Compose dialogs apply one change to a batch of question ids: either a new question type, or
 * a chapter with an optional knowledge point. Each dialog keeps its selection and a busy flag in
 * remembered state. Its confirm button launches a coroutine in the composition's scope, which
 * calls a suspend helper. The helper calls ClassifyService and passes onDone a message built
 * around the returned number. The busy flag is set before the launch, and while it is true the
 * dialog ignores outside taps and disables confirm, so a change can only be started once.
 */
package com.brasania.rescuer.ui.screens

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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.data.model.Chapter
import com.brasania.rescuer.data.model.KnowledgePoint
import com.brasania.rescuer.data.model.QuestionType
import com.brasania.rescuer.domain.service.ClassifyService
import kotlinx.coroutines.launch

/** 批量改题型：选一个目标题型，选中的题全部改成它。 */
@Composable
fun BatchTypeDialog(
    service: ClassifyService,
    questionIds: List<Long>,
    onDismiss: () -> Unit,
    onDone: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Null until a chip is tapped. Confirm stays disabled while it is null, and the click handler
    // also returns early on null.
    var picked by remember { mutableStateOf<QuestionType?>(null) }
    // Set to true just before the coroutine starts. Nothing in this dialog sets it back, so after
    // confirm the dialog stays locked until the caller reacts to onDone.
    var busy by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    val target = picked ?: return@TextButton
                    busy = true
                    scope.launch {
                        // Passes the captured target rather than picked. The chips stay clickable
                        // while busy, so a later tap cannot change the type being sent.
                        batchTypeChange(service, questionIds, target, onDone)
                    }
                },
                enabled = picked != null && !busy,
            ) { ConfirmLabel() }
        },
        // Cancel waits for a running change too, like tapping outside.
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { CancelLabel() } },
        title = { Text("把选中的 ${questionIds.size} 道题改成") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("选一个题型，选中的题会全部改成它。", style = MaterialTheme.typography.bodySmall)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Adds one chip per enum entry, in declaration order. Tapping the chip that is
                    // already selected leaves it selected.
                    QuestionType.entries.forEach { type ->
                        FilterChip(
                            selected = picked == type,
                            onClick = { picked = type },
                            label = { typeLabel(type) },
                        )
                    }
                }
            }
        },
    )
}

/** 批量归目录：选一个章节（或「未分类」），可选再选一个小节，选中的题全部归到那里。 */
@Composable
fun BatchCatalogDialog(
    service: ClassifyService,
    questionIds: List<Long>,
    chapters: List<Chapter>,
    knowledgePoints: List<KnowledgePoint>,
    onDismiss: () -> Unit,
    onDone: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // null = 未分类
    var chapterId by remember { mutableStateOf<Long?>(null) }
    // Null means the batch is filed under the chapter only. It is reset to null whenever a chapter
    // chip is tapped, including the chapter that is already selected.
    var kpId by remember { mutableStateOf<Long?>(null) }
    var busy by remember { mutableStateOf(false) }

    // 选了章节之后，只显示那个章节下的小节；换章节时小节自动清掉。
    val kpsOfChapter = remember(chapterId, knowledgePoints) {
        // Recomputed only when chapterId or the list changes. With no chapter the list is empty,
        // and the section below is hidden anyway. Example: chapterId 5 keeps only the points whose
        // chapterId is 5.
        chapterId?.let { c -> knowledgePoints.filter { it.chapterId == c } }.orEmpty()
    }

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    busy = true
                    scope.launch {
                        // Confirm needs no selection: with chapterId null, the service is asked to
                        // file the questions as uncategorized.
                        batchCatalogChange(service, questionIds, chapterId, kpId, onDone)
                    }
                },
                enabled = !busy,
            ) { ConfirmLabel() }
        },
        // 清掉章节和小节，回到「未分类」
        dismissButton = {
            TextButton(onClick = { chapterId = null; kpId = null }) { UncategorizedLabel() }
        },
        title = { Text("把选中的 ${questionIds.size} 道题归到") },
        text = {
            Column(
                Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("① 选章节", style = MaterialTheme.typography.titleSmall)
                Column {
                    // Tapping a chapter chip sets chapterId and clears kpId. A chapter cannot be
                    // deselected here; only the uncategorized button does that, and it resets both
                    // ids.
                    chapters.forEach { ch ->
                        FilterChip(
                            selected = chapterId == ch.id,
                            onClick = { chapterId = ch.id; kpId = null },
                            label = { chapterLabel(ch) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 2.dp),
                        )
                    }
                }
                if (chapterId != null) {
                    Text("② 选小节（可跳过，只定到章节）", style = MaterialTheme.typography.titleSmall)
                    if (kpsOfChapter.isEmpty()) {
                        Text("这个章节还没有小节", style = MaterialTheme.typography.bodySmall)
                    } else {
                        Column {
                            // Unlike the chapter chips, these chips toggle: tapping the selected
                            // point sets kpId back to null.
                            kpsOfChapter.forEach { kp ->
                                FilterChip(
                                    selected = kpId == kp.id,
                                    onClick = { kpId = if (kpId == kp.id) null else kp.id },
                                    label = { pointLabel(kp) },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 2.dp),
                                )
                            }
                        }
                    }
                }
                // Names are looked up in the lists passed in, and an id missing from them shows as
                // "?". Example: chapterId 2 with kpId null shows chapter 2's name. With kpId 7 it
                // shows the chapter name and the point name joined by a dot.
                val summary = when {
                    chapterId == null -> "未分类（会清掉原有章节和小节）"
                    kpId == null -> chapters.firstOrNull { it.id == chapterId }?.name ?: "?"
                    else -> {
                        val chName = chapters.firstOrNull { it.id == chapterId }?.name ?: "?"
                        val kpName = knowledgePoints.firstOrNull { it.id == kpId }?.name ?: "?"
                        "$chName · $kpName"
                    }
                }
                Text(
                    "当前选择：$summary",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}

/** 批量改题型，把改动的题数报给 [onDone]。 */
internal suspend fun batchTypeChange(service: ClassifyService, questionIds: List<Long>, type: QuestionType, onDone: (String) -> Unit) {
    // The value returned by assignType goes into the message, followed by the type's label. onDone
    // runs only after the service call returns.
    onDone("已把 ${service.assignType(questionIds, type)} 道题改成${type.label()}题")
}

/** 批量归目录（chapterId 为 null 即未分类），把改动的题数报给 [onDone]。 */
internal suspend fun batchCatalogChange(service: ClassifyService, questionIds: List<Long>, chapterId: Long?, kpId: Long?, onDone: (String) -> Unit) {
    // Passes chapterId and kpId through unchanged, so a null chapter with a null point is the
    // uncategorized case.
    onDone("已归档 ${service.assignCatalog(questionIds, chapterId, kpId)} 道题")
}
