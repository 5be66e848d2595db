/*
 * Provides two Compose screens over a HomeworkService built from the given Repository. The first
 * is a homework list that can be filtered by the tags on each homework's questions, with rename,
 * delete and batch delete. The second is a detail screen for one homework, with progress, practice
 * entry points, type and undone filters, and removal of selected questions. Each screen keeps its
 * own remembered state objects, mostly read and written through small helper functions. The list
 * screen refetches by awaiting reload after each change, while the detail screen reruns its three
 * loads whenever its refresh counter or the homework id changes. Dialogs are drawn after the main
 * column whenever their target state is set.
 */
package com.brasania.rescuer.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.data.model.AttemptResult
import com.brasania.rescuer.data.model.Homework
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.model.QuestionType
import com.brasania.rescuer.data.model.Tag
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.domain.service.HomeworkProgress
import com.brasania.rescuer.domain.service.HomeworkService
import com.brasania.rescuer.ui.theme.BrutalButton
import com.brasania.rescuer.ui.theme.BrutalOutlinedButton
import kotlinx.coroutines.launch

/** 作业列表（按题目考点筛选、批量删除）。分类即作业内题目所挂的考点。 */
@Composable
fun HomeworkTagListScreen(
    repository: Repository,
    onOpen: (Homework) -> Unit,
    onManageTags: () -> Unit,
) {
    // The service is rebuilt only when the repository instance changes, so recompositions reuse
    // one HomeworkService.
    val service = remember(repository) { HomeworkService(repository) }
    val scope = rememberCoroutineScope()
    // The list starts empty, so the first frame shows the empty-state text until the initial
    // reload finishes.
    val homeworks = remember { mutableStateOf(emptyList<Homework>()) }
    // Keyed by homework id; a homework missing from this map counts as having no tags in the
    // filter below.
    val tagsByHw = remember { mutableStateOf(emptyMap<Long, List<Tag>>()) }
    val renameTarget = remember { mutableStateOf<Homework?>(null) }
    val deleteTarget = remember { mutableStateOf<Homework?>(null) }
    // A null value means no tag filter, so every loaded homework is shown.
    val filterTagId = remember { mutableStateOf<Long?>(null) }
    val selectMode = remember { mutableStateOf(false) }
    // Holds the ids picked in select mode; it is emptied whenever select mode is toggled and after
    // a batch delete.
    val selectedIds = remember { mutableStateOf(emptySet<Long>()) }
    val confirmBatchDeleteHw = remember { mutableStateOf(false) }
    // Loads homeworks first and then the grouped tags, one after the other in the caller's
    // coroutine; each mutation below awaits this so the screen shows the saved state.
    suspend fun reload() {
        setHomeworks(homeworks, service.list())
        setTagsByHw(tagsByHw, service.allHomeworkTagsGrouped())
    }

    // Keyed on Unit, so the initial load runs once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { reload() }

    // A blank name creates nothing but still triggers a reload.
    suspend fun createHomework(name: String) {
        if (name.isNotBlank()) service.create(name, emptyList())
        reload()
    }

    Column(modifier = Modifier.fillMaxSize().screenPadding().padding(16.dp)) {
        // In select mode the title becomes a count, e.g. "已选 3" when three ids are picked.
        ScreenTitle(if (homeworkListSelectModeOf(selectMode)) "已选 ${homeworkListSelectedIdsOf(selectedIds).size}" else "作业")
        if (homeworkListSelectModeOf(selectMode)) {
            Row(modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) {
                TextButton(onClick = { setHomeworkListSelectedIds(selectedIds, homeworks.value.map { it.id }.toSet()) }) { Text("全选") }
                // Opening the batch confirmation does nothing while the selection is empty, so the
                // dialog never asks to delete zero homeworks.
                TextButton(onClick = {
                    if (homeworkListSelectedIdsOf(selectedIds).isNotEmpty()) setHomeworkListConfirmBatchDelete(confirmBatchDeleteHw, true)
                }) { Text("批量删除(${homeworkListSelectedIdsOf(selectedIds).size})") }
            }
        } else {
            // The create field is replaced by the select-mode actions, so nothing can be created
            // while selecting.
            CreateNameField("汉语文化作业", "新建作业", ::createHomework)
        }
        // 顶部：按分类筛选。点掉筛选后显示全部；右侧可进入批量选择模式。
        if (homeworks.value.isNotEmpty()) {
            // The chip row appears only once at least one homework exists.
            FilterChipRow {
                FilterChip(
                    selected = homeworkListFilterTagIdOf(filterTagId) == null,
                    onClick = { setHomeworkListFilterTagId(filterTagId, null) },
                    label = { Text("全部") },
                )
                // There is one chip per tag from filterTagsOf; tapping the active tag chip again
                // resets the filter to null, the same as tapping 全部.
                for (tag in filterTagsOf(tagsByHw)) {
                    FilterChip(
                        selected = homeworkListFilterTagIdOf(filterTagId) == tag.id,
                        onClick = { setHomeworkListFilterTagId(filterTagId, if (homeworkListFilterTagIdOf(filterTagId) == tag.id) null else tag.id) },
                        label = { tagLabel(tag.name) },
                    )
                }
                // Toggling select mode also empties the selection, so picks from an earlier
                // session never carry over.
                FilterChip(selected = homeworkListSelectModeOf(selectMode), onClick = { setHomeworkListSelectMode(selectMode, !homeworkListSelectModeOf(selectMode)); setHomeworkListSelectedIds(selectedIds, emptySet()) }, label = { homeworkListSelectLabel() })
            }
        }
        if (homeworks.value.isEmpty()) {
            Spacer(Modifier.height(24.dp))
            Text("还没有作业。先建一本，再把 Word/PDF 导进来。", style = MaterialTheme.typography.bodyMedium)
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The filter is recomputed in the LazyColumn builder on each recomposition; with
                // filter tag 5, a homework stays only if some tag in its tagsByHw entry has id 5.
                val shown = homeworks.value.filter { hw ->
                    homeworkListFilterTagIdOf(filterTagId) == null ||
                        (tagsByHw.value[hw.id] ?: emptyList()).any { it.id == homeworkListFilterTagIdOf(filterTagId) }
                }
                // Homework ids are the item keys, so they must be unique within shown; the keys
                // let rows keep their identity when the filter changes the list.
                items(shown.size, key = { shown[it].id }) { index ->
                    homeworkListItem(index, shown, service, scope, tagsByHw, renameTarget, deleteTarget, onOpen)
                }
            }
        }
        TextButton(onClick = onManageTags) { manageTagsLabel() }
    }
    // The dialog shows while renameTarget is set; on confirm, the rename, clearing the target and
    // the reload run in order inside one coroutine, so the reload sees the new name.
    renameTarget.value?.let { hw ->
        RenameDialog(
            targetName = hw.name,
            onDismiss = { renameTarget.setListRenameTarget(null) },
            onConfirm = { newName -> scope.launch { service.rename(hw.id, newName); renameTarget.setListRenameTarget(null); reload() } },
        )
    }
    // The delete is awaited before the target is cleared and the list reloaded; dismissing only
    // clears the target.
    deleteTarget.value?.let { hw ->
        ConfirmDialog(
            title = "删除「${hw.name}」？",
            body = "整本作业和它里面的题都会删除，其他作业不受影响。",
            onDismiss = { deleteTarget.setListDeleteTarget(null) },
            onConfirm = { scope.launch { service.delete(hw.id); deleteTarget.setListDeleteTarget(null); reload() } },
        )
    }
    if (homeworkListConfirmBatchDeleteOf(confirmBatchDeleteHw)) {
        ConfirmDialog(
            title = "删除 ${homeworkListSelectedIdsOf(selectedIds).size} 本作业？", body = "作业里的题也会一起删除。",
            onDismiss = { setHomeworkListConfirmBatchDelete(confirmBatchDeleteHw, false) },
            onConfirm = { scope.launch {
                // The selection is matched against the loaded homeworks, so a selected id that is
                // no longer listed is skipped.
                val selected = homeworks.value.filter { it.id in homeworkListSelectedIdsOf(selectedIds) }
                // Deletes run one after another; if one throws, the later steps (closing the
                // dialog, clearing the selection, leaving select mode and reloading) do not run.
                selected.forEach { service.delete(it.id) }
                setHomeworkListConfirmBatchDelete(confirmBatchDeleteHw, false); setHomeworkListSelectedIds(selectedIds, emptySet()); setHomeworkListSelectMode(selectMode, false); reload()
            } },
        )
    }
}

/** 作业详情：进度、练习入口、筛选和题目列表。 */
@Composable
fun HomeworkDetailScreen(
    repository: Repository,
    homework: Homework,
    onOpenQuestion: (Question, List<Question>) -> Unit,
    onLearn: (List<Question>) -> Unit,
    onExam: (List<Question>) -> Unit,
    onBack: () -> Unit,
) {
    val service = remember(repository) { HomeworkService(repository) }
    val scope = rememberCoroutineScope()
    val questions = remember { mutableStateOf(emptyList<Question>()) }
    // Totals start at zero until loaded, and a total of 0 hides the progress bar below.
    val progress = remember { mutableStateOf(HomeworkProgress(0, 0, 0)) }
    // Keyed by question id; a question with no entry counts as undone everywhere on this screen.
    val results = remember { mutableStateOf(emptyMap<Long, AttemptResult>()) }
    // This counter is read only as a LaunchedEffect key; changing its value reruns the loads.
    val refresh = remember { mutableIntStateOf(0) }
    val selectMode = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateOf(emptySet<Long>()) }
    val typeFilter = remember { mutableStateOf<QuestionType?>(null) }
    val onlyUndone = remember { mutableStateOf(false) }
    val confirmRemove = remember { mutableStateOf(false) }
    // The effect restarts when the refresh value or the homework id changes, so switching
    // homeworks in the same composition reloads everything; the three loads run in sequence.
    LaunchedEffect(refreshOf(refresh), homework.id) {
        questions.setDetailQuestions(service.questions(homework.id))
        progress.setDetailProgress(service.progress(homework.id))
        results.setDetailAttempts(service.resultsByQuestion(homework.id))
    }
    // System back goes through onBack, the same as the top-left icon.
    BackHandler { onBack() }

    // 类型筛选 + 只看未做 的筛选口径。
    val byType = questionsOf(questions).filter { typeFilterOf(typeFilter) == null || it.questionType == typeFilterOf(typeFilter) }
    val shown = byType.filter { !(onlyUndoneOf(onlyUndone) && resultsOf(results)[it.id] != null) }
    // This count ignores the type filter, so the chip reports undone questions across the whole
    // homework.
    val undoneCount = questionsOf(questions).count { resultsOf(results)[it.id] == null }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { backIconContent() }
            Text(homework.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            if (homeworkDetailSelectModeOf(selectMode)) {
                // Both select-mode toggles reset the selection to empty.
                TextButton(onClick = { selectMode.value = false; selectedIds.value = emptySet() }) { Text("完成") }
            } else {
                TextButton(onClick = { selectMode.value = true; selectedIds.value = emptySet() }) { Text("选择") }
            }
        }
        val p = progressOf(progress)
        // 进展行：题数 + 做过多少 + 对多少，做过题时再加正确率。
        val accuracyText = if (p.attempted > 0) " · 正确率 ${(p.accuracy * 100).toInt()}%" else ""
        Text("${p.total} 道题 · 做过 ${p.attempted} · 对 ${p.solved}$accuracyText", style = MaterialTheme.typography.bodySmall)

        // 完成度进度条。
        if (p.total > 0) {
            // The lambda form reads the progress state each time the indicator draws.
            LinearProgressIndicator(
                progress = { progressOf(progress).ratio },
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            )
            // The same truncation applies here: a ratio of 0.355 shows as 35%.
            Text("完成度 ${(p.ratio * 100).toInt()}%（做过 ${p.attempted} / ${p.total}）", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 2.dp))
        }

        // The practice buttons are hidden in select mode.
        if (!homeworkDetailSelectModeOf(selectMode)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
                // Learn and exam both receive the full question list, not the filtered shown list,
                // and are disabled while the homework has no questions.
                BrutalOutlinedButton(
                    onClick = { onLearn(questionsOf(questions)) }, modifier = Modifier.weight(1f),
                    enabled = questionsOf(questions).isNotEmpty(),
                    content = { learnButtonContent() },
                )
                BrutalButton(
                    onClick = { onExam(questionsOf(questions)) }, modifier = Modifier.weight(1f),
                    enabled = questionsOf(questions).isNotEmpty(),
                    content = { examButtonContent() },
                )
            }
            Text("边学边做：一题一题慢慢来，卡住可点「卡住了 / 直接看答案」· 模拟卷：限时做完再交卷计分", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
        }

        // 按题型 / 只看未做 筛选。
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top, modifier = Modifier.padding(top = 8.dp)) {
            FilterChip(selected = typeFilterOf(typeFilter) == null, onClick = { setHomeworkDetailTypeFilter(typeFilter, null) }, label = { homeworkDetailAllTypesLabel() })
            // There is one chip per QuestionType entry, in declaration order; reselecting the
            // active type clears the filter back to all types.
            for (type in QuestionType.entries) {
                FilterChip(
                    selected = typeFilterOf(typeFilter) == type,
                    onClick = { setHomeworkDetailTypeFilter(typeFilter, if (typeFilterOf(typeFilter) == type) null else type) },
                    label = { Text(typeName(type)) },
                )
            }
            FilterChip(selected = onlyUndoneOf(onlyUndone), onClick = { setHomeworkDetailOnlyUndone(onlyUndone, !onlyUndoneOf(onlyUndone)) }, label = { Text("只看未做（${undoneCount}）") })
        }

        if (homeworkDetailSelectModeOf(selectMode)) {
            Row(modifier = Modifier.padding(top = 2.dp)) {
                TextButton(onClick = {
                    selectedIds.value = if (selectedIdsOf(selectedIds).size == shown.size) emptySet() else shown.map { it.id }.toSet()
                }) {
                    Text(if (selectedIdsOf(selectedIds).size == shown.size) "全不选" else "全选")
                }
                // Opening the removal dialog does nothing while the selection is empty.
                TextButton(onClick = { if (selectedIdsOf(selectedIds).isNotEmpty()) setHomeworkDetailConfirmRemove(confirmRemove, true) }) { Text("移出所选(${selectedIdsOf(selectedIds).size})") }
            }
        }

        // The empty message depends on the whole list; when the filters hide every question, the
        // LazyColumn simply renders no rows.
        if (questionsOf(questions).isEmpty()) {
            Spacer(Modifier.height(24.dp))
            Text("这个作业里还没有题。", style = MaterialTheme.typography.bodyMedium)
        } else {
            // heightIn keeps the list area at least 120dp tall even with few or no rows.
            LazyColumn(
                modifier = Modifier.padding(top = 8.dp).heightIn(min = 120.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(shown.size, key = { shown[it].id }) { index ->
                    homeworkDetailItem(index, shown, onOpenQuestion, shown, selectMode, selectedIds, results)
                }
            }
        }
    }

    if (homeworkDetailConfirmRemoveOf(confirmRemove)) {
        AlertDialog(
            onDismissRequest = { setHomeworkDetailConfirmRemove(confirmRemove, false) },
            confirmButton = {
                TextButton(onClick = { scope.launch {
                    // Confirm runs removeSelectedQuestions in the screen's scope and passes the
                    // selection, dialog, select-mode and refresh states for it to use.
                    removeSelectedQuestions(service, homework, selectedIds, confirmRemove, selectMode, refresh)
                } }) { homeworkDetailConfirmRemoveLabel() }
            },
            dismissButton = {
                TextButton(onClick = { setHomeworkDetailConfirmRemove(confirmRemove, false) }) { cancelLabel() }
            },
            title = { Text("把这 ${selectedIdsOf(selectedIds).size} 道题移出作业？") },
            text = { homeworkDetailConfirmRemoveText() },
        )
    }
}
