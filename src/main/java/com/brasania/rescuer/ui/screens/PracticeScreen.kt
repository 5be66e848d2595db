/*
 * Practice tab home, which shows points and check-in, a grid of actions and a chapter → knowledge
 * point → question list drill-down whose level lives in nav. While examQuestions holds a list, the
 * screen renders MockExamScreen instead and returns before anything else. Chapters, knowledge
 * points, per-chapter and per-point counts, and topic tags load in an effect keyed on the reload
 * counter; imports, generation and manual entry call refresh to bump it. Dialogs are switched by
 * remembered Boolean states. An import or generation result waits in askHomework until
 * AskHomeworkDialog is dismissed. Import progress and messages live in the shared ImportState
 * object.
 */
package com.brasania.rescuer.ui.screens

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.ai.AiClient
import com.brasania.rescuer.data.model.Chapter
import com.brasania.rescuer.data.model.KnowledgePoint
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.model.QuestionType
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.domain.TopicTags
import com.brasania.rescuer.domain.service.AiPaperService
import com.brasania.rescuer.domain.service.HomeworkService
import com.brasania.rescuer.domain.service.PracticeService
import com.brasania.rescuer.generation.QuestionGenerator
import com.brasania.rescuer.importing.ImportCoordinator
import com.brasania.rescuer.importing.ImportResult
import com.brasania.rescuer.importing.ImportState
import com.brasania.rescuer.ui.AiHelpers
import com.brasania.rescuer.ui.components.ListStemText
import com.brasania.rescuer.ui.theme.BrutalButton
import com.brasania.rescuer.ui.theme.BrutalCard
import com.brasania.rescuer.ui.theme.BrutalOutlinedButton
import com.brasania.rescuer.ui.theme.BrutalProgressBar
import com.brasania.rescuer.ui.theme.BrutalSecondaryText
import com.brasania.rescuer.ui.theme.BrutalText
import kotlinx.coroutines.launch

/**
 * 刷题页（第 0 个标签）：打卡与积分，随机 / 按专题练，模拟考试，AI 出题与错题变式，导入题目；
 * 下面是章节 → 知识点 → 题目列表的三层下钻，层级放在 [nav] 里，点开一题交给 [onOpen]。
 */
@Composable
fun PracticeScreen(
    repo: Repository,
    aiClient: AiClient,
    epoch: Int,
    nav: PracticeNavState,
    draft: DraftController,
    onOpen: (Question) -> Unit,
    dailyNewLimit: Int,
    examMinutes: Int,
    streak: Int,
    checkInDays: Set<Long>,
    onLocalCheckIn: () -> Unit,
    onMakeUpCheckIn: (Long) -> Unit,
    onGoHomework: () -> Unit,
    onStartReview: () -> Unit,
    onGoAiPapers: () -> Unit,
    autoGenerate: Boolean,
    onAutoGenerateConsumed: () -> Unit,
    onOpenLibrary: () -> Unit,
    onStartTour: () -> Unit,
    autoExamPicker: Boolean,
    onAutoExamPickerConsumed: () -> Unit,
    requestAiAction: (String) -> Unit,
    pointsBalance: Int?,
    checkedInToday: Boolean,
    onCheckIn: () -> Unit,
    checkinReward: Int,
    checkinTip: String,
) {
    // Imports, generation, list loading and saves all run in this scope, tied to this screen's
    // composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Services are remembered against repo (and aiClient where used), so they are rebuilt only
    // when those change.
    val practice = remember(repo) { PracticeService(repo) }
    val generator = remember(repo, aiClient) { QuestionGenerator(repo, AiHelpers.textAsk(aiClient)) }
    val aiPaperService = remember(repo) { AiPaperService(repo) }
    val homeworkService = remember(repo) { HomeworkService(repo) }
    // Progress is written into ImportState.progress, which drives the import progress bar in the
    // action area.
    val coordinator = remember(repo, aiClient) {
        ImportCoordinator(repo, AiHelpers.textAsk(aiClient), AiHelpers.visionAsk(aiClient), onProgress = { ImportState.progress = it })
    }

    // Bumping reload reloads the catalog and the counts; refresh returns the old value, hence () -> Int.
    val reload = remember { mutableIntStateOf(0) }
    val refresh: () -> Int = { reload.intValue++ }
    var chapters by remember { mutableStateOf(emptyList<Chapter>()) }
    var points by remember { mutableStateOf(emptyList<KnowledgePoint>()) }
    var topics by remember { mutableStateOf(emptyList<String>()) }
    // Each load replaces the whole map, so readers of .value always see a complete set of counts.
    val chapterCounts = remember { mutableStateOf(mutableMapOf<Long, Int>()) }
    val kpCounts = remember { mutableStateOf(mutableMapOf<Long, Int>()) }
    // Runs on first composition and again whenever epoch changes, passing refresh to
    // SuspendingRefresh.
    LaunchedEffect(epoch) { SuspendingRefresh(refresh)() }
    // Questions with no chapter or knowledge point are skipped by mapNotNull; for example, 3
    // questions in chapter 7 give chapterCounts[7] = 3. Topics are split from every question,
    // de-duplicated and sorted.
    LaunchedEffect(reload.intValue) {
        chapters = repo.chapterDao.getAll().sortedBy { it.sortOrder }
        points = repo.knowledgePointDao.getAll()
        val all = repo.questionDao.getAll()
        chapterCounts.value = all.mapNotNull { it.chapterId }.groupingBy { it }.eachCount().toMutableMap()
        kpCounts.value = all.mapNotNull { it.knowledgePointId }.groupingBy { it }.eachCount().toMutableMap()
        topics = all.flatMap { TopicTags.split(it.topics) }.distinct().sorted()
    }

    val generating = remember { mutableStateOf(false) }
    val genProgress = remember { mutableStateOf(0f) }
    val genMessage = remember { mutableStateOf<String?>(null) }
    val askHomework = remember { mutableStateOf<ImportResult?>(null) }
    // Kept as text for the count field; readers fall back with toIntOrNull (5 for generation, 3
    // for mistake variants).
    val genCount = remember { mutableStateOf("5") }
    val selectedKpIds = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val showGenerate = remember { mutableStateOf(false) }
    val showImportChooser = remember { mutableStateOf(false) }
    val showPasteText = remember { mutableStateOf(false) }
    val showManual = remember { mutableStateOf(false) }
    val pasteText = remember { mutableStateOf("") }
    val showTopics = remember { mutableStateOf(false) }
    val showExamPicker = remember { mutableStateOf(false) }
    val examQuestions = remember { mutableStateOf<List<Question>?>(null) }
    // Remembered without a key, so it holds its first examMinutes value until it is written again;
    // it is passed to loadPracticeExam and read when the exam starts.
    val examMinutesState = remember { mutableIntStateOf(examMinutes) }
    val examMessage = remember { mutableStateOf("") }

    // The shell opens the generate dialog once login and privacy consent are settled.
    LaunchedEffect(autoGenerate) { if (autoGenerate) { showGenerate.value = true; onAutoGenerateConsumed() } }
    // Same one-shot pattern as the generate flag: the dialog opens and the request is consumed so
    // it does not fire again.
    LaunchedEffect(autoExamPicker) { if (autoExamPicker) { showExamPicker.value = true; onAutoExamPickerConsumed() } }

    // A null uri, meaning the picker was cancelled, does nothing. The importer is chosen by the
    // MIME type the content resolver reports: "image/…" goes to importImages, a PDF to
    // importPdfBytes, a type containing csv to importCsv, a type containing wordprocessingml to
    // importDocx, and anything else, such as text/plain, to importText. The text and CSV paths
    // decode the bytes as UTF-8.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            // importing is set before the read and cleared after, whether the import succeeds or
            // fails, and refresh runs in both cases.
            ImportState.importing = true
            ImportState.message = try {
                val bytes = readPickedBytes(context, uri)
                val type = context.contentResolver.getType(uri).orEmpty()
                val result = when {
                    type.startsWith("image/") -> coordinator.importImages(listOf(bytes))
                    type == "application/pdf" -> coordinator.importPdfBytes(bytes)
                    type.contains("csv") -> coordinator.importCsv(bytes.decodeToString())
                    type.contains("wordprocessingml") -> coordinator.importDocx(bytes)
                    else -> coordinator.importText(bytes.decodeToString())
                }
                // A result with no questions only sets a message; otherwise it is parked in
                // askHomework, which opens the homework dialog.
                if (result.count == 0) "未能切出题目" else { askHomework.value = result; "已导入 ${result.count} 道题" }
            } catch (e: Exception) {
                "导入失败：${e.message}"
            }
            ImportState.importing = false
            refresh()
        }
    }

    // The early return below means no list, dialog or back handler further down is composed while
    // an exam is running.
    val exam = examQuestions.value
    if (exam != null) {
        // Clears the exam list and tells nav, so the list view comes back on the next composition.
        val endExam = { examQuestions.value = null; nav.endLocalExam() }
        // The system back closes the exam as its own back does.
        BackHandler(onBack = endExam)
        MockExamScreen(repo, exam, minutes = examMinutesState.intValue, aiClient = aiClient, draft = draft, onBack = endExam)
        return
    }

    // Back climbs one level: list → knowledge points (or chapters) → chapters.
    BackHandler(enabled = nav.inList || nav.inChapter) {
        // The system back from a list also resets openIndex; from a chapter it clears only the
        // chapter.
        if (nav.inList) { nav.listTitle = null; nav.listQuestions = emptyList(); nav.openIndex = -1 }
        else nav.chapterKpSelect = null
    }

    // Each level (chapters, one chapter's points, a question list) starts at its own top.
    key(nav.chapterKpSelect?.id, nav.listTitle) { LazyColumn(
        Modifier.fillMaxSize().testTag("practiceList"),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Read once into a local, so the smart cast holds for the rest of this block.
        val chapter = nav.chapterKpSelect
        // The list is checked before the chapter, so a list opened from inside a chapter is shown
        // over it.
        if (nav.inList) {
            val qs = nav.listQuestions
            // The header's back clears the title and the questions, which makes inList false.
            item { LevelHeader(nav.listTitle.orEmpty()) { nav.listTitle = null; nav.listQuestions = emptyList() } }
            if (qs.isEmpty()) item { BrutalSecondaryText("这里还没有题。") }
            // Keys are question ids, and a LazyColumn needs unique keys, so a list must not hold
            // the same question twice.
            items(qs.size, key = { qs[it].id }, contentType = NullItemContentType) { i ->
                val q = qs[i]
                // openIndex records the position of the tapped question before onOpen gets it.
                BrutalCard(Modifier.fillMaxWidth().clickable { nav.openIndex = i; onOpen(q) }) {
                    Column(Modifier.padding(12.dp)) {
                        ListStemText(q.stemLatex, maxLines = 2)
                        BrutalSecondaryText("${i + 1}. ${typeName(q.questionType)}")
                    }
                }
            }
        } else if (chapter != null) {
            // Points for the open chapter are filtered from the full list each time this block
            // runs.
            val kps = points.filter { it.chapterId == chapter.id }
            item { LevelHeader(chapter.name) { nav.chapterKpSelect = null } }
            // Key and content type come from index-based wrappers over kps; each row's content is
            // built by KnowledgePointItemContent and invoked with the item scope and index.
            items(kps.size, key = KnowledgePointItemsKey({ it.id }, kps),
                contentType = KnowledgePointItemsContentType(KnowledgePointItemsNoContentType, kps)) {
                KnowledgePointItemContent(kps, scope, nav, repo, kpCounts)(this, it)
            }
        } else {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        ScreenTitle("刷题")
                        // A null balance shows a dash; the tip is appended only when it is not
                        // blank.
                        BrutalSecondaryText("积分 ${pointsBalance ?: "—"}" + if (checkinTip.isNotBlank()) " · $checkinTip" else "")
                    }
                    // Disabled once today's check-in is recorded.
                    BrutalButton(onClick = onCheckIn, enabled = !checkedInToday) {
                        Text(if (checkedInToday) "今日已签到" else "签到 +$checkinReward")
                    }
                }
            }
            item { CheckInCard(streakDays = streak, checkInDays = checkInDays, onCheckInToday = onLocalCheckIn, onMakeUp = onMakeUpCheckIn) }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Loads dailyNewLimit random questions through loadPracticeRandom, which
                        // receives nav.
                        ActionButton("随机 $dailyNewLimit 道") { scope.launch { loadPracticeRandom(nav, dailyNewLimit, practice) } }
                        ActionButton("按专题") { showTopics.value = true }
                        ActionButton("模拟考试") { showExamPicker.value = true }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Does not open the generate dialog itself; the dialog opens only when
                        // autoGenerate later arrives as true.
                        ActionButton("AI 出题") { requestAiAction("generate") }
                        ActionButton("错题变式") {
                            scope.launch {
                                // The count falls back to 3 when the field is empty, for example
                                // "" → 3.
                                GenerateMistakeVariants(generator, genCount.value.toIntOrNull() ?: 3, refresh, generating, genProgress, askHomework, genMessage)()
                            }
                        }
                        ActionButton("导入题目") { showImportChooser.value = true }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        ActionButton("复习错题", onStartReview)
                        ActionButton("作业", onGoHomework)
                        ActionButton("AI 试卷", onGoAiPapers)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        ActionButton("题库", onOpenLibrary)
                        ActionButton("新手引导", onStartTour)
                    }
                    if (generating.value) BrutalProgressBar(genProgress.value, Modifier.fillMaxWidth())
                    // Both bars can show at once, since generation and import have separate flags.
                    if (ImportState.importing) BrutalProgressBar(ImportState.progress, Modifier.fillMaxWidth())
                    // Null and blank messages are dropped, so only the messages that exist are
                    // shown, in the order generation, import, exam.
                    listOfNotNull(genMessage.value, ImportState.message, examMessage.value)
                        .filter { it.isNotBlank() }.forEach { BrutalSecondaryText(it) }
                }
            }
            // Chapter rows use the same wrapper pattern as knowledge points, with counts read from
            // chapterCounts.
            items(chapters.size, key = ChapterItemsKey({ it.id }, chapters),
                contentType = ChapterItemsContentType(ChapterItemsNoContentType, chapters)) {
                ChapterItemContent(chapters, nav, chapterCounts)(this, it)
            }
        }
    } }

    if (showGenerate.value) {
        // Confirm closes the dialog first and then generates for the selected point ids; an empty
        // count field falls back to 5.
        GenerateDialog(chapters, points, selectedKpIds, genCount, onDismiss = { showGenerate.value = false }) {
            showGenerate.value = false
            scope.launch {
                GenerateForKnowledgePoints(generator, selectedKpIds.value.toList(), genCount.value.toIntOrNull() ?: 5, refresh,
                    generating, genProgress, askHomework, genMessage)()
            }
        }
    }
    // Each option in ImportChooserOptions closes this dialog before opening its own input.
    if (showImportChooser.value) {
        AlertDialog(
            onDismissRequest = { showImportChooser.value = false },
            title = { Text("导入题目") },
            text = { ImportChooserOptions(pickFile, showImportChooser, showPasteText, showManual)() },
            confirmButton = { TextButton(onClick = { showImportChooser.value = false }) { Text("关闭") } },
        )
    }
    // Import is disabled for blank text and while any import is running, so a second paste import
    // cannot start over the first.
    if (showPasteText.value) {
        AlertDialog(
            onDismissRequest = { showPasteText.value = false },
            title = { Text("粘贴文本") },
            text = {
                OutlinedTextField(pasteText.value, { pasteText.value = it }, Modifier.fillMaxWidth().heightIn(min = 120.dp),
                    label = { Text("题目文本") })
            },
            confirmButton = {
                TextButton(onClick = { scope.launch { runPracticeImport(coordinator, refresh, pasteText, askHomework, showPasteText) } },
                    enabled = pasteText.value.isNotBlank() && !ImportState.importing) { Text("导入") }
            },
            dismissButton = { TextButton(onClick = { showPasteText.value = false }) { Text("取消") } },
        )
    }
    if (showManual.value) {
        ManualEntryDialog(onDismiss = { showManual.value = false }) { stem, answer, solution ->
            showManual.value = false
            scope.launch {
                // The new question takes the open chapter's id, or null from the home level, and
                // gets no knowledge point.
                repo.questionDao.insert(Question(stemLatex = stem, answerLatex = answer, solutionLatex = solution, chapterId = nav.chapterKpSelect?.id))
                genMessage.value = "已录入 1 道题"
                refresh()
            }
        }
    }
    if (showTopics.value) {
        // Remembered inside the if, so the picks are forgotten when the dialog closes and each
        // opening starts empty.
        val picked = remember { mutableStateOf<Set<String>>(emptySet()) }
        AlertDialog(
            onDismissRequest = { showTopics.value = false },
            title = { Text("按专题练") },
            text = { if (topics.isEmpty()) Text("题目还没有专题标签。") else CheckList(topics, picked) { it } },
            confirmButton = {
                TextButton(onClick = {
                    showTopics.value = false
                    scope.launch { loadPracticeByTopics(nav, picked.value.toList(), practice) }
                }) { Text("开始") }
            },
            dismissButton = { TextButton(onClick = { showTopics.value = false }) { Text("取消") } },
        )
    }
    if (showExamPicker.value) {
        ExamPickerDialog(chapters, topics, examMinutes, onDismiss = { showExamPicker.value = false }) { source, n, minutes, type, chapterIds, pickedTopics ->
            showExamPicker.value = false
            // Cleared before loading, so the fallback message below reflects only this attempt.
            examMessage.value = ""
            scope.launch {
                loadPracticeExam(minutes, nav, source, practice, chapterIds, type, n, pickedTopics, repo, generator,
                    aiPaperService, refresh, examMinutesState, examMessage, generating, genProgress, examQuestions)
                // An attempt that produced neither an exam nor its own message reports that no
                // question matched.
                if (examQuestions.value == null && examMessage.value.isBlank()) examMessage.value = "没有符合条件的题"
            }
        }
    }
    // The dialog stays up while askHomework is non-null; dismissing it clears the value.
    askHomework.value?.let { r ->
        AskHomeworkDialog(homeworkService, r.questionIds, r.sourceName,
            onDismiss = { askHomework.value = null }, onDone = { genMessage.value = it })
    }
}

/**
 * Each button takes weight 1, so the buttons in a row share its width equally; labels are kept to
 * one line.
 */
@Composable
private fun RowScope.ActionButton(text: String, onClick: () -> Unit) {
    BrutalOutlinedButton(onClick = onClick, modifier = Modifier.weight(1f)) { Text(text, maxLines = 1) }
}

/**
 * The back action is supplied by the caller, so each level decides what returning clears.
 */
@Composable
private fun LevelHeader(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onBack) { Text("← 返回") }
        BrutalText(title, fontSize = 17)
    }
}

/** A checkbox per entry; the selection is the set of picked entries' keys. */
@Composable
private fun <T, K> CheckList(entries: List<T>, picked: MutableState<Set<K>>, label: (T) -> String = { it.toString() }, keyOf: (T) -> K) {
    // Height is capped at 240dp so a long list scrolls inside the dialog; tapping the row or the
    // box adds or removes the key from the set.
    LazyColumn(Modifier.heightIn(max = 240.dp)) {
        items(entries.size, contentType = NullEntryContentType) { i ->
            val k = keyOf(entries[i])
            // Tapping the row flips membership, while the checkbox sets it from its new state;
            // both write a new set, so the state change is observed.
            Row(Modifier.fillMaxWidth().clickable { picked.value = if (k in picked.value) picked.value - k else picked.value + k },
                verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = k in picked.value, onCheckedChange = { picked.value = if (it) picked.value + k else picked.value - k })
                Text(label(entries[i]))
            }
        }
    }
}

/** Chapters with their knowledge points as checkboxes; the selection becomes the generation's kpIds. */
@Composable
private fun GenerateDialog(
    chapters: List<Chapter>,
    points: List<KnowledgePoint>,
    selected: MutableState<Set<Long>>,
    count: MutableState<String>,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("AI 出题") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only digits are kept, at most two, so the count is 0–99 or empty; the confirm
                // below treats empty or 0 as invalid.
                OutlinedTextField(count.value, { v -> count.value = v.filter { it.isDigit() }.take(2) }, singleLine = true,
                    label = { Text("题数") })
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    chapters.forEach { ch ->
                        val kps = points.filter { it.chapterId == ch.id }
                        // Chapters with no knowledge points get no header and no rows.
                        if (kps.isEmpty()) return@forEach
                        item(key = "chapter-${ch.id}") { GenerateDialogChapterTitle(ch)(this) }
                        items(kps.size, key = GenerateDialogItemKey({ it.id }, kps),
                            contentType = GenerateDialogItemContentType(GenerateDialogNoContentType, kps)) {
                            GenerateDialogKnowledgePointItem(kps, selected)(this, it)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = selected.value.isNotEmpty() && (count.value.toIntOrNull() ?: 0) > 0) { Text("开始出题") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

@Composable
private fun ManualEntryDialog(onDismiss: () -> Unit, onSave: (String, String, String) -> Unit) {
    var stem by remember { mutableStateOf("") }
    var answer by remember { mutableStateOf("") }
    var solution by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("手动录题") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(stem, { stem = it }, label = { Text("题干") })
                OutlinedTextField(answer, { answer = it }, label = { Text("答案") })
                OutlinedTextField(solution, { solution = it }, label = { Text("解析") })
            }
        },
        confirmButton = { TextButton(onClick = { onSave(stem.trim(), answer.trim(), solution.trim()) }, enabled = stem.isNotBlank()) { Text("保存") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** Source, size, time, and what to draw from: a type and chapters (random), topics, or chapters (AI). */
@Composable
private fun ExamPickerDialog(
    chapters: List<Chapter>,
    topics: List<String>,
    defaultMinutes: Int,
    onDismiss: () -> Unit,
    onStart: (ExamSource, Int, Int, QuestionType, List<Long>, List<String>) -> Unit,
) {
    // Defaults are a random paper of 10 calc questions, timed at the caller's default minutes.
    var source by remember { mutableStateOf(ExamSource.RANDOM) }
    var count by remember { mutableStateOf("10") }
    var minutes by remember { mutableStateOf(defaultMinutes.toString()) }
    var type by remember { mutableStateOf(QuestionType.CALC) }
    val pickedChapters = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val pickedTopics = remember { mutableStateOf<Set<String>>(emptySet()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("模拟考试") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    listOf(ExamSource.RANDOM to "随机组卷", ExamSource.BY_TOPIC to "按专题", ExamSource.AI to "AI 出一套").forEach { (s, label) ->
                        FilterChip(selected = source == s, onClick = { source = s }, label = { Text(label) })
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The count allows up to two digits (at most 99) and the minutes up to three
                    // (at most 999).
                    OutlinedTextField(count, { v -> count = v.filter { it.isDigit() }.take(2) }, Modifier.weight(1f), singleLine = true, label = { Text("题数") })
                    OutlinedTextField(minutes, { v -> minutes = v.filter { it.isDigit() }.take(3) }, Modifier.weight(1f), singleLine = true, label = { Text("分钟") })
                }
                // Type chips show only for a random paper, but the chosen type is passed to
                // onStart whatever the source.
                if (source == ExamSource.RANDOM) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        QuestionType.entries.forEach { t -> FilterChip(selected = type == t, onClick = { type = t }, label = { Text(typeName(t)) }) }
                    }
                }
                // A topic paper picks topics, while a random or AI paper picks chapters; both
                // selections are passed on, and empty minutes fall back to defaultMinutes.
                if (source == ExamSource.BY_TOPIC) CheckList(topics, pickedTopics) { it }
                else CheckList(chapters, pickedChapters, label = { it.name }) { it.id }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onStart(source, count.toIntOrNull() ?: 10, minutes.toIntOrNull() ?: defaultMinutes, type,
                    pickedChapters.value.toList(), pickedTopics.value.toList())
            }, enabled = (count.toIntOrNull() ?: 0) > 0) { Text("开始") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
