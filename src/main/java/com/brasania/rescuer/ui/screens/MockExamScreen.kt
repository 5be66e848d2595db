/*
 * Runs a timed mock exam and then shows its graded result. MockExamScreen keeps the current index,
 * the answers by question id, the seconds left, the saved record and the per-question scores, all
 * remembered against the question list. MockExamBody and ExamQuestionCard draw the paper while it
 * is open. Submitting, either by the button or by the timer reaching zero, calls finishExam, which
 * scores every question, inserts an ExamRecord and returns it with its new id and the score map.
 * Once the record is set, the screen shows each card with its answer and solution and offers an
 * HTML report export.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import com.brasania.rescuer.ai.AiClient
import com.brasania.rescuer.ai.AiJson
import com.brasania.rescuer.data.model.ExamQuestionDetail
import com.brasania.rescuer.data.model.ExamRecord
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.domain.service.ExamReportExporter
import com.brasania.rescuer.domain.service.PracticeService
import com.brasania.rescuer.ui.components.SmartLatexText
import com.brasania.rescuer.ui.theme.BrutalButton
import com.brasania.rescuer.ui.theme.BrutalCard
import com.brasania.rescuer.ui.theme.BrutalOutlinedButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString

/**
 * 限时模拟考试：逐题作答，交卷（或时间到）后按题判分、保存考试记录，可导出 HTML 报告。
 * 草稿纸由调用方按考试的草稿键打开，交卷时当前页的笔迹随记录保存。
 */
@Composable
fun MockExamScreen(
    repo: Repository,
    questions: List<Question>,
    minutes: Int = 60,
    aiClient: AiClient? = null,
    draft: DraftController,
    onBack: () -> Unit,
) {
    // submit launches finishExam in this scope, so a save still in progress is cancelled if the
    // screen leaves the composition.
    val scope = rememberCoroutineScope()
    // All five values are keyed on questions, so a new list resets the index, answers, timer,
    // record and scores together; for example, minutes = 45 starts remaining at 2700.
    var index by remember(questions) { mutableIntStateOf(0) }
    var answers by remember(questions) { mutableStateOf<Map<Long, String>>(emptyMap()) }
    var remaining by remember(questions) { mutableIntStateOf(minutes * 60) }
    var record by remember(questions) { mutableStateOf<ExamRecord?>(null) }
    var scores by remember(questions) { mutableStateOf<Map<Long, Int>>(emptyMap()) }
    val exportReport = rememberReportExport()
    // Derived from record rather than kept as its own flag, so it cannot disagree with whether a
    // result exists; it also restarts the countdown effect below.
    val submitted = record != null

    val submit: () -> Unit = {
        if (record == null) scope.launch {
            // answers and the draft strokes are read when the coroutine runs, so whatever is on
            // the current draft page at that moment is saved with the record.
            val (r, s) = finishExam(repo, questions, answers, minutes, draft.exportCurrent())
            // Both are written in the same step, so the results view reads scores that belong to
            // this record.
            scores = s; record = r
        }
    }
    // Counts down once a second; at zero the paper is handed in as it stands.
    LaunchedEffect(questions, submitted) {
        // remaining is not a key of the effect, so each pass reads the live value; submitting
        // changes submitted, which restarts the effect and ends this loop. A 1-minute exam runs 60
        // passes before reaching zero.
        while (!submitted && remaining > 0) { delay(1000); remaining-- }
        // Submits only when the time has truly run out and nothing was handed in, so a manual
        // submission never triggers a second save from here.
        if (!submitted && remaining == 0) submit()
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Text("模拟考试", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
            TextButton(onClick = { draft.toggleOpen() }) { Text("草稿") }
        }
        // A local copy lets the delegated record be smart-cast to non-null in the results branch.
        val r = record
        if (r == null) {
            // Only non-blank answers count as answered, so clearing a field drops it from both the
            // count and the ✓ marks; submitted is passed as false because this branch only runs
            // before a record exists.
            MockExamBody(
                repo, questions, index, remaining, answers.count { it.value.isNotBlank() },
                answers.filterValues { it.isNotBlank() }.keys, answers, minutes, false,
                { id, text -> answers = answers + (id to text) }, { index = it }, submit
            )
        } else {
            // fullScore is 10 per question, as set in finishExam; for example, 4 questions give "/
            // 40".
            Text("得分 ${r.score} / ${r.fullScore}", style = MaterialTheme.typography.titleLarge)
            Text("已保存到考试记录", style = MaterialTheme.typography.bodySmall)
            Column(
                Modifier.fillMaxWidth().weight(1f).padding(top = 8.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Cards are drawn with submitted and showAnswer both true, so they show the review
                // section with no input and no navigation, and the callbacks passed are no-ops.
                questions.forEachIndexed { i, q ->
                    ExamQuestionCard(q, repo, answers, i, true, true, {}, {}, {}, {})
                    // A question with no entry in scores shows 0.
                    Text("本题得分：${scores[q.id] ?: 0} / 10", style = MaterialTheme.typography.bodySmall)
                }
            }
            // The report builder receives the katex value from the export helper and reads each
            // question's score from the same map, again defaulting to 0.
            BrutalOutlinedButton(onClick = {
                exportReport { katex -> ExamReportExporter.buildHtml(questions, { scores[it.id] ?: 0 }, r.score, r.fullScore, minutes, katex) }
            }, modifier = Modifier.fillMaxWidth()) { Text("导出报告") }
            BrutalButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("返回") }
        }
    }
}

/** 作答中的试卷：进度、剩余时间、当前题卡、题号跳转、交卷。 */
@Composable
private fun MockExamBody(
    repo: Repository,
    questions: List<Question>,
    index: Int,
    remainingSeconds: Int,
    answeredCount: Int,
    answered: Set<Long>,
    answers: Map<Long, String>,
    minutes: Int,
    submitted: Boolean,
    onAnswer: (Long, String) -> Unit,
    onJump: (Int) -> Unit,
    onSubmit: () -> Unit,
) {
    // Seconds are shown as m:ss; for example, 125 gives "2:05".
    Text(
        "已答 $answeredCount / ${questions.size} · 限时 $minutes 分钟 · 剩余 ${remainingSeconds / 60}:${"%02d".format(remainingSeconds % 60)}",
        style = MaterialTheme.typography.bodySmall
    )
    // index must lie within questions, so the list must not be empty.
    val q = questions[index]
    // Prev and next move the index by one, and the hasPrev and hasNext flags disable them at the
    // ends, which keeps index within the list.
    ExamQuestionCard(
        q, repo, answers, index, submitted, false,
        { onJump(index - 1) }, { onJump(index + 1) }, onSubmit, {},
        hasPrev = index > 0, hasNext = index < questions.size - 1, onAnswer = onAnswer
    )
    // 题号：已答的题带 ✓
    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // ✓ marks ids in answered, the set of questions with a non-blank answer.
        questions.forEachIndexed { i, x ->
            TextButton(onClick = { onJump(i) }) { Text(if (x.id in answered) "${i + 1}✓" else "${i + 1}") }
        }
    }
    // Calls the same submit as the timer, so only one path saves a record.
    BrutalButton(onClick = onSubmit, modifier = Modifier.fillMaxWidth()) { Text("交卷") }
}

/** 一道题：题干、作答框；交卷后显示作答、答案与解析。 */
@Composable
private fun ExamQuestionCard(
    question: Question,
    repo: Repository,
    answers: Map<Long, String>,
    index: Int,
    submitted: Boolean,
    showAnswer: Boolean,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onSubmit: () -> Unit,
    onClose: () -> Unit,
    hasPrev: Boolean = false,
    hasNext: Boolean = false,
    onAnswer: (Long, String) -> Unit = { _, _ -> },
) {
    BrutalCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Numbers are shown from 1 while index starts at 0.
            Text("${index + 1}.", style = MaterialTheme.typography.bodyMedium)
            SmartLatexText(question.stemLatex, modifier = Modifier.fillMaxWidth())
            // There are three outcomes: before submission the card shows an input; after
            // submission with showAnswer it shows a review; after submission without showAnswer it
            // shows only the stem.
            if (!submitted) {
                // Each keystroke goes through onAnswer, which replaces this id's entry in the
                // caller's map; a missing entry shows as empty.
                OutlinedTextField(
                    value = answers[question.id].orEmpty(),
                    onValueChange = { onAnswer(question.id, it) },
                    label = { Text("你的答案") },
                    modifier = Modifier.fillMaxWidth()
                )
                // These buttons only request a jump; whether they are enabled is decided by the
                // caller through hasPrev and hasNext.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = onPrev, enabled = hasPrev) { Text("上一题") }
                    TextButton(onClick = onNext, enabled = hasNext) { Text("下一题") }
                }
            } else if (showAnswer) {
                // A blank or missing answer shows the not-answered placeholder.
                Text("你的答案：${answers[question.id].orEmpty().ifBlank { "（未作答）" }}", style = MaterialTheme.typography.bodySmall)
                // The answer and solution headings are left out when their text is blank.
                if (question.answerLatex.isNotBlank()) {
                    Text("答案：", style = MaterialTheme.typography.bodySmall)
                    SmartLatexText(question.answerLatex, modifier = Modifier.fillMaxWidth())
                }
                if (question.solutionLatex.isNotBlank()) {
                    Text("解析：", style = MaterialTheme.typography.bodySmall)
                    SmartLatexText(question.solutionLatex, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/**
 * 判分并保存记录：作答与答案经 LaTeX 规范化后相同得 10 分，否则 0 分；未作答 0 分。
 * 记录的 detail 是每题明细的 JSON（考试详情页按 [AiJson.json] 解码），draftJson 是草稿笔迹。
 */
internal suspend fun finishExam(
    repo: Repository,
    questions: List<Question>,
    answers: Map<Long, String>,
    minutes: Int,
    draftJson: String,
): Pair<ExamRecord, Map<Long, Int>> {
    // A new PracticeService is built over repo for each call.
    val practice = PracticeService(repo)
    // A blank answer scores 0 without calling the judge. Duplicate ids in questions collapse to
    // one map entry, with the later question winning. For example, 3 questions with 2 matching
    // answers give scores summing to 20.
    val scores = questions.associate { q ->
        val a = answers[q.id].orEmpty()
        q.id to if (a.isNotBlank() && practice.judgeSmallQuestion(a, q.answerLatex)) 10 else 0
    }
    // Details follow the order of questions; each carries its stem, answer, solution and score (0
    // if missing).
    val details = questions.map { ExamQuestionDetail(it.stemLatex, it.answerLatex, it.solutionLatex, scores[it.id] ?: 0) }
    // score sums the map values and fullScore is questionCount × 10; detail is stored as JSON via
    // AiJson.json.
    val record = ExamRecord(
        title = "模拟卷 · ${questions.size} 题",
        questionCount = questions.size,
        score = scores.values.sum(),
        fullScore = questions.size * 10,
        durationMinutes = minutes,
        detail = AiJson.json.encodeToString(details),
        draftJson = draftJson,
    )
    // The value returned by insert becomes the id, so the caller holds the record as stored rather
    // than the unsaved copy.
    return record.copy(id = repo.examRecordDao.insert(record)) to scores
}
