/*
 * Holds the shared pieces of the homework list and detail screens: plain getters and setters over
 * Compose state, tag merging, removal of selected questions, short text labels, and the row and
 * card content of both lists. A list row loads its own progress when it enters composition and
 * reads its tags from the shared map. Its rename and delete buttons get the screen's target
 * states. In the detail list, the click object and card content both read the same select-mode
 * flag and selected-id set. The card shows each question's status from the results map.
 * removeSelectedQuestions runs as a suspend call and resets the selection state only after the
 * service returns.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.data.model.AttemptResult
import com.brasania.rescuer.data.model.Homework
import com.brasania.rescuer.data.model.Tag
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.domain.service.HomeworkProgress
import com.brasania.rescuer.domain.service.HomeworkService
import com.brasania.rescuer.ui.components.ListStemText
import com.brasania.rescuer.ui.theme.BrutalCard
import kotlinx.coroutines.CoroutineScope

// State reads and writes of the homework list and detail screens.
internal fun <T> questionsOf(s: State<T>): T = s.value
internal fun <T> progressOf(s: State<T>): T = s.value
internal fun <T> resultsOf(s: State<T>): T = s.value
internal fun <T> selectedIdsOf(s: State<T>): T = s.value
internal fun <T> typeFilterOf(s: State<T>): T = s.value
internal fun <T> onlyUndoneOf(s: State<T>): T = s.value
/**
 * Reading intValue here during composition subscribes the caller, so a later refresh++ recomposes
 * it and restarts effects keyed on the returned number.
 */
internal fun refreshOf(s: MutableIntState): Int = s.intValue
internal fun <T> homeworkDetailSelectModeOf(s: State<T>): T = s.value
internal fun <T> homeworkDetailConfirmRemoveOf(s: State<T>): T = s.value
internal fun <T> homeworkListSelectModeOf(s: State<T>): T = s.value
internal fun <T> homeworkListSelectedIdsOf(s: State<T>): T = s.value
internal fun <T> homeworkListFilterTagIdOf(s: State<T>): T = s.value
internal fun <T> homeworkListConfirmBatchDeleteOf(s: State<T>): T = s.value
internal fun <T> setHomeworkDetailTypeFilter(s: MutableState<T>, v: T) { s.value = v }
internal fun <T> setHomeworkDetailOnlyUndone(s: MutableState<T>, v: T) { s.value = v }
internal fun <T> setHomeworkDetailConfirmRemove(s: MutableState<T>, v: T) { s.value = v }
internal fun <T> setHomeworkListSelectMode(s: MutableState<T>, v: T) { s.value = v }
internal fun <T> setHomeworkListSelectedIds(s: MutableState<T>, v: T) { s.value = v }
internal fun <T> setHomeworkListFilterTagId(s: MutableState<T>, v: T) { s.value = v }
internal fun <T> setHomeworkListConfirmBatchDelete(s: MutableState<T>, v: T) { s.value = v }
internal fun <T> setHomeworks(s: MutableState<T>, v: T) { s.value = v }
internal fun <T> setTagsByHw(s: MutableState<T>, v: T) { s.value = v }

/** 所有作业用到的分类（考点），按名字排。 */
internal fun filterTagsOf(tagsByHw: State<Map<Long, List<Tag>>>): List<Tag> =
    tagsByHw.value.values.flatten().distinctBy { it.id }.sortedBy { it.name }

/** 把所选题目移出作业（题库里的题不删），然后退出选择并重载。 */
internal suspend fun removeSelectedQuestions(
    service: HomeworkService,
    homework: Homework,
    selectedIds: MutableState<Set<Long>>,
    confirmRemove: MutableState<Boolean>,
    selectMode: MutableState<Boolean>,
    refresh: MutableIntState,
) {
    // The selected set is passed as a list in the set's iteration order. If this call throws, none
    // of the resets below run, so the dialog stays open and the selection is kept.
    service.removeQuestions(homework.id, selectedIds.value.toList())
    confirmRemove.value = false
    selectedIds.value = emptySet()
    selectMode.value = false
    // The detail screen keys its loading effect on this counter, so the increment reloads
    // questions, progress and results.
    refresh.intValue++
}

/**
 * Insets the content so it is not drawn under system bars or display cutouts.
 */
internal fun Modifier.screenPadding(): Modifier = safeDrawingPadding()

@Composable
internal fun backIconContent() = Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")

@Composable
internal fun learnButtonContent() = Text("边学边做")

@Composable
internal fun examButtonContent() = Text("模拟卷")

@Composable
internal fun homeworkDetailAllTypesLabel() = Text("全部")

@Composable
internal fun homeworkDetailConfirmRemoveLabel() = Text("移出")

@Composable
internal fun homeworkDetailConfirmRemoveText() = Text("只从这个作业里移出，题库里的题还在。")

@Composable
internal fun tagLabel(name: String) = Text(name)

@Composable
internal fun homeworkListSelectLabel() = Text("多选")

@Composable
internal fun manageTagsLabel() = Text("管理分类")

/** 作业列表一行：名字、题数、进度、分类，改名 / 删除。 */
@Composable
internal fun homeworkListItem(
    index: Int,
    shown: List<Homework>,
    service: HomeworkService,
    scope: CoroutineScope,
    tagsByHw: State<Map<Long, List<Tag>>>,
    renameTarget: MutableState<Homework?>,
    deleteTarget: MutableState<Homework?>,
    onOpen: (Homework) -> Unit,
) {
    // index must be a valid position in shown; the caller guarantees this by iterating
    // items(shown.size).
    val hw = shown[index]
    // Shows zero progress until the lookup returns. The lookup runs again only if the id or
    // question count changes. A new attempt that leaves the count unchanged is not fetched while
    // the row stays in composition.
    val progress by produceState(HomeworkProgress(0, 0, 0), hw.id, hw.questionCount) { value = service.progress(hw.id) }
    // Keyed on both values, so the click object is rebuilt only when the homework or the callback
    // changes, not on every recomposition.
    BrutalCard(Modifier.fillMaxWidth().clickable(onClick = remember(hw, onOpen) { OpenHomeworkClick(onOpen, hw) })) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(hw.name, style = MaterialTheme.typography.titleMedium)
                LinearProgressIndicator(progress = ProgressRatio(progress), modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp))
                // A homework with no entry in the map gets an empty string. For tags A and B this
                // gives "A · B".
                val tags = tagsByHw.value[hw.id].orEmpty().joinToString(" · ") { it.name }
                // The tag part is added only when non-empty, so a homework with no tags ends at
                // the attempted count with no trailing separator.
                Text("${hw.questionCount} 道题 · 做过 ${progress.attempted}" + if (tags.isNotEmpty()) " · $tags" else "", style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = RenameHomeworkClick(hw, renameTarget)) { Text("改名") }
            TextButton(onClick = DeleteHomeworkClick(hw, deleteTarget)) { Text("删除") }
        }
    }
}

@Composable
internal fun LazyItemScope.homeworkDetailItem(
    index: Int,
    items: List<Question>,
    onOpenQuestion: (Question, List<Question>) -> Unit,
    shown: List<Question>,
    selectMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<Long>>,
    results: MutableState<Map<Long, AttemptResult>>,
) = HomeworkItemContent(items, onOpenQuestion, shown, selectMode, selectedIds, results).invoke(this, index)

/** 选择模式下点卡片勾选 / 取消，否则打开题目（带上当前列表）。 */
internal class HomeworkDetailClick(
    private val question: Question,
    private val onOpenQuestion: (Question, List<Question>) -> Unit,
    private val shown: List<Question>,
    private val selectMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Long>>,
) : () -> Unit {
    // In select mode, a tap only changes the selection and never opens the question. Outside
    // select mode, the visible list is passed along with the question.
    override fun invoke() {
        if (selectMode.value) toggleSelected(question, selectedIds) else onOpenQuestion(question, shown)
    }
}

@Composable
internal fun ColumnScope.HomeworkDetailCardContent(
    question: Question,
    selectMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<Long>>,
    results: MutableState<Map<Long, AttemptResult>>,
) {
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The checkbox is drawn only in select mode, and its checked state is taken from
        // selectedIds on each composition.
        if (selectMode.value) Checkbox(checked = question.id in selectedIds.value, onCheckedChange = { toggleSelected(question, selectedIds) })
        Column(Modifier.weight(1f)) {
            ListStemText(question.stemLatex, Modifier.fillMaxWidth(), 2)
            Text("${typeName(question.questionType)}题", style = MaterialTheme.typography.bodySmall)
        }
        // A question with no recorded result gets null here, which the chip shows as not done.
        QuestionStatusChip(results.value[question.id])
    }
}
