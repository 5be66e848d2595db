/*
 * Tests the mock exam, the exam history and detail screens, the AI paper list and the same-topic
 * entry against an in-memory repository. Most tests start from `bankOfThree`, answer through the
 * text fields, and then check both the on-screen score and the stored `ExamRecord`. The AI paper
 * test alone starts a `StubServer`, generates a paper through `QuestionGenerator` and saves it
 * with `AiPaperService` before any UI exists. The field `server` is nullable so that `stop` can
 * skip the tests that never start it.
 */
package com.brasania.rescuer.ui.screens

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.brasania.rescuer.ai.AiConfig
import com.brasania.rescuer.ai.AiClient
import com.brasania.rescuer.data.memoryRepo
import com.brasania.rescuer.data.model.ExamRecord
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.data.seed.Seeder
import com.brasania.rescuer.domain.service.AiPaperService
import com.brasania.rescuer.generation.QuestionGenerator
import com.brasania.rescuer.data.model.toAiPaperQuestion
import com.brasania.rescuer.ui.AiHelpers
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class ExamScreensTest {
    @get:Rule(order = -10) val drain = DrainMainLooper()
    @get:Rule val rule = createComposeRule()
    private val repo: Repository = memoryRepo()
    private var server: StubServer? = null

    @After fun stop() { server?.stop() }

    /**
     * Seeds the bank when it is empty and inserts three questions under the first knowledge point
     * and its chapter. It returns the stored rows whose ids match, in `getAll` order, so the
     * results carry real ids.
     */
    private fun bankOfThree(): List<Question> = runBlocking {
        Seeder.seedIfEmpty(repo)
        val kp = repo.knowledgePointDao.getAll().first()
        // Each pair is a stem suffix and its expected answer: 2, 1 and 6.
        listOf("1+1" to "2", "\\frac{1}{2}+\\frac{1}{2}" to "1", "2\\times 3" to "6").map { (s, a) ->
            repo.questionDao.insert(Question(stemLatex = "计算 $s", answerLatex = a, knowledgePointId = kp.id, chapterId = kp.chapterId))
        }.let { ids -> repo.questionDao.getAll().filter { it.id in ids } }
    }

    @Test
    fun examIsAnsweredSubmittedScoredRecordedAndItsReportExported() {
        val qs = bankOfThree()
        val report = File.createTempFile("report", ".html")
        rule.setContent {
            val scope = rememberCoroutineScope()
            val draft = remember { DraftController(repo, scope) }
            // `PickerHost` answers the export picker with the temp file's URI, so "export report"
            // writes into `report`.
            PickerHost(Uri.fromFile(report)) { MockExamScreen(repo, qs, minutes = 30, draft = draft, onBack = {}) }
        }
        // There is one text field per question. The answers 2, 1 and 5 get two questions right and
        // the third wrong, because the third expects 6.
        rule.onNode(hasSetTextAction()).performTextInput("2")
        rule.onNodeWithText("下一题").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("1")
        rule.onNodeWithText("下一题").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("5")
        rule.onNodeWithText("已答 3 / 3", substring = true).assertExists()
        rule.onNodeWithText("交卷").performClick()
        // Two correct answers out of three give 20 / 30, which implies ten points per question.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("得分 20 / 30").fetchSemanticsNodes().isNotEmpty() }

        val record = runBlocking { repo.examRecordDao.getAll() }.single()
        // The record stores score, full score, question count and the 30 minutes passed in.
        assertEquals(listOf(20, 30, 3, 30), listOf(record.score, record.fullScore, record.questionCount, record.durationMinutes))
        assertTrue(record.detail.contains("\"score\":10"))

        rule.onNodeWithText("导出报告").performClick()
        // The export runs asynchronously, so the test polls until bytes land in the file.
        rule.waitUntil(15_000) { report.length() > 0 }
        val html = report.readText()
        // The third, wrong answer shows up as 0 / 10 in the report.
        assertTrue(html.startsWith("<!DOCTYPE html>") && html.contains("总分：20 / 30") && html.contains("本题得分：0 / 10"))
    }

    @Test
    fun timeRunningOutHandsThePaperIn() {
        val qs = bankOfThree()
        rule.setContent {
            val scope = rememberCoroutineScope()
            MockExamScreen(repo, qs, minutes = 1, draft = remember { DraftController(repo, scope) }, onBack = {})
        }
        rule.onNode(hasSetTextAction()).performTextInput("2")
        // Moving the compose clock 61 s past the one-minute limit hands the paper in without
        // tapping submit. Only the first answer is right, so the score is 10.
        rule.mainClock.advanceTimeBy(61_000)
        rule.waitUntil(15_000) { rule.onAllNodesWithText("得分 10 / 30").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(10, runBlocking { repo.examRecordDao.getAll() }.single().score)
    }

    @Test
    fun historyListsOpensInDetailAndIsCleared() {
        val qs = bankOfThree()
        // `finishExam` records an exam directly, with only the first question answered correctly
        // and a 45-minute duration.
        runBlocking { finishExam(repo, qs, mapOf(qs[0].id to "2"), 45, "") }
        rule.setContent {
            var open by remember { mutableStateOf<ExamRecord?>(null) }
            // The local copy lets the delegated `open` smart-cast to non-null.
            val r = open
            if (r != null) ExamDetailScreen(r, onBack = { open = null })
            else ExamHistoryScreen(repo, onOpenDetail = { open = it }, onBack = {})
        }
        rule.waitUntil(15_000) { rule.onAllNodesWithText("得分 10 / 30").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("查看").performClick()
        rule.onNodeWithText("考试详情").assertExists()
        rule.onNodeWithText("计算 1+1", substring = true).assertExists()
        rule.onNodeWithText("返回").performClick()
        // Back returns to the history list. The clear button must reappear before it can be
        // tapped.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("清空记录").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("清空记录").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("还没有考试记录", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(runBlocking { repo.examRecordDao.getAll() }.isEmpty())
    }

    @Test
    fun aiPaperIsGeneratedListedRetakenAddedToBankAndDeleted() {
        server = StubServer.start(0)
        // The client points at the stub's base URL, so generation never leaves the test process.
        val client = AiClient(AiConfig("own", server!!.baseUrl(), "m", "own-key", true))
        val service = AiPaperService(repo)
        runBlocking {
            Seeder.seedIfEmpty(repo)
            val kps = repo.knowledgePointDao.getAll().take(2).map { it.id }
            val generated = QuestionGenerator(repo, AiHelpers.textAsk(client)).buildQuestionsByKnowledgePoints(kps, 2)
            service.savePaper("AI 模拟卷 · 2 题", "导数", generated.map { it.toAiPaperQuestion() })
        }
        // This count is the baseline for checking that "add to bank" inserts exactly the paper's
        // questions.
        val before = runBlocking { repo.questionDao.getAll().size }
        var retake: List<Question>? = null
        // With null as the last argument, the screen shows no back button, as the next assertion
        // checks.
        rule.setContent { AiPaperListScreen(repo, { retake = it }, null) }
        rule.waitUntil(15_000) { rule.onAllNodesWithText("共 1 套").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("返回").assertDoesNotExist()
        rule.onNodeWithText("重考").performClick()
        rule.waitUntil(15_000) { retake != null }
        // The retake hands over two questions with negative ids, so they are not rows in the bank.
        assertTrue(retake!!.size == 2 && retake!!.all { it.id < 0 })
        rule.onNodeWithText("加入题库").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("已加入题库 2 道题").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(before + 2, runBlocking { repo.questionDao.getAll().size })
        rule.onNodeWithText("删除").performClick()
        // The screen's delete button and the dialog's confirm button share a label. The dialog
        // ancestor picks the confirm button.
        rule.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("已删除「AI 模拟卷 · 2 题」").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(runBlocking { service.allPapers() }.isEmpty())
    }

    @Test
    fun sameTopicExamStartsFromSameTopicScreen() {
        val qs = bankOfThree()
        rule.setContent {
            val scope = rememberCoroutineScope()
            val draft = remember { DraftController(repo, scope) }
            var exam by remember { mutableStateOf<List<Question>?>(null) }
            val e = exam
            // Starting an exam replaces the same-topic screen, and back clears `exam` to return to
            // it.
            if (e != null) MockExamScreen(repo, e, draft = draft, onBack = { exam = null })
            else SameTopicScreen(repo, qs[0], {}, { exam = it }, {})
        }
        rule.waitUntil(15_000) { rule.onAllNodesWithText("出一套题（全部 2 道）").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("出一套题（全部 2 道）").performClick()
        rule.onNodeWithText("已答 0 / 2", substring = true).assertExists()
        rule.onNodeWithText("交卷").assertExists()
    }
}
