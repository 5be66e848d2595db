/*
 * Shows the list of saved exam records and the detail view of a single record. The list screen
 * loads every record through repo.examRecordDao inside a LaunchedEffect keyed on reloadTick. The
 * delete and clear-all buttons launch coroutines that run the DAO call and then bump reloadTick,
 * so the effect queries the list again. Opening a record hands it to onOpenDetail. The detail
 * screen decodes the record's question JSON and draft ink once per record and renders the draft
 * card before one card per question; it can also export an HTML report built from the same decoded
 * details.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import com.brasania.rescuer.ai.AiJson
import com.brasania.rescuer.data.model.ExamQuestionDetail
import com.brasania.rescuer.data.model.ExamRecord
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.domain.DraftInk
import com.brasania.rescuer.domain.InkStroke
import com.brasania.rescuer.domain.LatexNormalizer
import com.brasania.rescuer.domain.LatexTextifier
import com.brasania.rescuer.domain.service.ExamReportExporter
import com.brasania.rescuer.ui.theme.BrutalButton
import com.brasania.rescuer.ui.theme.BrutalCard
import com.brasania.rescuer.ui.theme.BrutalOutlinedButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

/**
 * 考试记录列表。每条 = 一次考试的得分 + 题目明细 + 当时的草稿纸手写内容。
 */
@Composable
fun ExamHistoryScreen(
    repo: Repository,
    onOpenDetail: (ExamRecord) -> Unit,
    onBack: () -> Unit
) {
    // Starts empty, so the first frame shows the empty-state text until the query in the effect
    // below returns.
    var records by remember { mutableStateOf<List<ExamRecord>>(emptyList()) }
    // 计数器变化时触发 LaunchedEffect 重新查询记录列表。
    var reloadTick by remember { mutableIntStateOf(0) }
    // Click handlers are not composable, so the delete and clear-all actions launch through this
    // scope, which is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Runs on first composition and again whenever reloadTick changes; for example, after one
    // delete the tick goes from 0 to 1, the effect restarts and reassigns records from the
    // database.
    LaunchedEffect(reloadTick) { records = repo.examRecordDao.getAll() }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
            Text("考试记录", style = MaterialTheme.typography.headlineMedium)
        }
        // True both when nothing is stored and during the moment before the first query finishes.
        if (records.isEmpty()) {
            Spacer(Modifier.height(24.dp))
            Text("还没有考试记录，去刷题页考一套模拟卷吧", style = MaterialTheme.typography.bodyMedium)
        } else {
            Text("共 ${records.size} 条", style = MaterialTheme.typography.bodySmall)
            // 记录卡片和底部按钮在同一个可垂直滚动的 Column 里。
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                for (r in records) {
                    // Formats with the device's default locale and time zone; the pattern has no
                    // year, unlike the detail screen's.
                    val time = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(r.timestamp))
                    BrutalCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.fillMaxWidth().padding(12.dp)) {
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(r.title, style = MaterialTheme.typography.titleMedium)
                                    Text(
                                        "${r.questionCount} 题 · 限时 ${r.durationMinutes} 分钟 · $time",
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                    Text(
                                        "得分 ${r.score} / ${r.fullScore}",
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                                // Passes the whole record object, so the detail screen works from
                                // this snapshot rather than reloading it.
                                BrutalButton(onClick = { onOpenDetail(r) }) {
                                    Text("查看")
                                }
                                // The delete and the tick increment run in order in the same
                                // coroutine, so the re-query only starts after the row is gone.
                                BrutalButton(onClick = {
                                    scope.launch {
                                        repo.examRecordDao.delete(r)
                                        reloadTick++
                                    }
                                }) {
                                    Text("删除")
                                }
                            }
                        }
                    }
                }
                // This button sits inside the non-empty branch, so it shows only when records
                // exist; after deleteAll and the reload, the empty-state text replaces the list.
                BrutalOutlinedButton(
                    onClick = { scope.launch { repo.examRecordDao.deleteAll(); reloadTick++ } },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("清空记录") }
            }
        }
    }
}

/**
 * 单场考试详情：每道题的题干 / 答案 / 解析 / 本题得分 + 当时的草稿纸手写内容。
 */
@Composable
fun ExamDetailScreen(record: ExamRecord, onBack: () -> Unit) {
    // Decoding is keyed on the record, so it is not repeated on recomposition; malformed or empty
    // JSON is caught by runCatching and yields an empty list, which shows the no-details message
    // instead of crashing.
    val details: List<ExamQuestionDetail> = remember(record) {
        runCatching {
            AiJson.json.decodeFromString<List<ExamQuestionDetail>>(record.detail)
        }.getOrNull() ?: emptyList()
    }
    // 考试时的草稿笔迹；没有保存草稿时为空
    val draftStrokes: List<InkStroke> = remember(record) {
        // A blank draftJson skips decoding entirely, and the resulting empty list hides the draft
        // card below.
        if (record.draftJson.isBlank()) emptyList() else DraftInk.decode(record.draftJson)
    }

    // exportReport is later called with a builder that receives a katex value and returns the
    // report HTML.
    val exportReport = rememberReportExport()
    // Includes the year, unlike the shorter list-screen format.
    val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(record.timestamp))
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
            Text("考试详情", style = MaterialTheme.typography.headlineMedium)
        }
        BrutalCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text(record.title, style = MaterialTheme.typography.titleLarge)
                Text(
                    "得分 ${record.score} / ${record.fullScore} · " +
                        "${record.questionCount} 题 · 限时 ${record.durationMinutes} 分钟",
                    style = MaterialTheme.typography.bodySmall
                )
                Text(time, style = MaterialTheme.typography.bodySmall)
            }
        }
        // 草稿笔迹和每题明细在同一个可垂直滚动的 Column 里，草稿在前。
        Column(
            Modifier.fillMaxWidth().weight(1f).padding(top = 8.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // 有草稿才显示，放在最前面。
            if (draftStrokes.isNotEmpty()) {
                BrutalCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text("本场草稿", style = MaterialTheme.typography.titleMedium)
                        Text(
                            "考试时在草稿纸上写的内容（只读，已随这条记录一起保存）",
                            style = MaterialTheme.typography.bodySmall
                        )
                        Spacer(Modifier.height(8.dp))
                        // Given a fixed height because the surrounding vertical scroll gives its
                        // children unbounded height.
                        InkPreview(draftStrokes, Modifier.fillMaxWidth().height(320.dp))
                    }
                }
            }
            // Also reached when the detail JSON failed to decode, not only when it was stored
            // empty.
            if (details.isEmpty()) {
                Spacer(Modifier.height(16.dp))
                Text("该记录无题目明细（旧版本保存）", style = MaterialTheme.typography.bodySmall)
            } else {
                details.forEachIndexed { i, d ->
                    BrutalCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Numbering starts at 1 from the list index; stem, answer and solution
                            // all pass through toText, so the cards show plain text rather than
                            // raw LaTeX.
                            Text("${i + 1}. ${toText(d.stem)}", style = MaterialTheme.typography.bodyMedium)
                            if (d.answer.isNotBlank()) Text("答案：${toText(d.answer)}", style = MaterialTheme.typography.bodySmall)
                            if (d.solution.isNotBlank()) Text("解析：${toText(d.solution)}", style = MaterialTheme.typography.bodySmall)
                            // The per-question maximum is shown as a fixed 10, independent of
                            // record.fullScore.
                            Text("本题得分：${d.score} / 10", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
        // In the export below, the score callback finds each question by reference (===) in qs, so
        // a question maps to its own detail entry even if two questions have identical text. For
        // example, the second Question object resolves to index 1 and then to details[1].score. An
        // equality-based lookup would return the first match for duplicates.
        Spacer(Modifier.height(8.dp))
        // The report is built from the recorded detail, one question per detail entry.
        BrutalOutlinedButton(onClick = {
            val qs = details.map { Question(stemLatex = it.stem, answerLatex = it.answer, solutionLatex = it.solution) }
            exportReport { katex -> ExamReportExporter.buildHtml(qs, { q -> details[qs.indexOfFirst { it === q }].score },
                record.score, record.fullScore, record.durationMinutes, katex) }
        }, modifier = Modifier.fillMaxWidth()) { Text("导出报告") }
        // Does the same as the top arrow, repeated at the bottom for convenience after scrolling.
        BrutalButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("返回") }
    }
}

/**
 * Cleans the LaTeX with LatexNormalizer first and then converts the cleaned result to display
 * text.
 */
private fun toText(latex: String): String = LatexTextifier.toText(LatexNormalizer.cleanLatex(latex))
