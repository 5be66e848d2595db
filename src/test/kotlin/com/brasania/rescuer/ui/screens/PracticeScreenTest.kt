/*
 * Tests the practice tab against an in-memory bank and a `StubServer`. Before each test, `seed`
 * resets the global import message, starts the server and adds five questions under the first
 * knowledge point of the lowest-ordered chapter. `Screen` wraps `PracticeScreen` with fixed
 * arguments and an `AiClient` aimed at the stub. The tests observe results through the shared
 * `nav`, the `opened` list, the DAOs or `SettingsStore`. The check-in test wires callbacks into
 * the store and feeds the collected settings back into `Screen`.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.brasania.rescuer.ai.AiClient
import com.brasania.rescuer.ai.AiConfig
import com.brasania.rescuer.data.memoryRepo
import com.brasania.rescuer.data.model.KnowledgePoint
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.model.QuestionSource
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.data.seed.Seeder
import com.brasania.rescuer.domain.Streak
import com.brasania.rescuer.importing.ImportState
import com.brasania.rescuer.settings.AppSettings
import com.brasania.rescuer.settings.SettingsStore
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** The practice tab over a seeded bank and the stand-in chat API. */
@RunWith(RobolectricTestRunner::class)
class PracticeScreenTest {
    @get:Rule(order = -10) val drain = DrainMainLooper()
    @get:Rule val rule = createComposeRule()
    private lateinit var server: StubServer
    private lateinit var repo: Repository
    private lateinit var kp: KnowledgePoint
    /**
     * Created once per test, outside composition, so the tests can read list, exam and navigation
     * state the screen writes into it.
     */
    private val nav = PracticeNavState()
    private val opened = mutableListOf<Question>()

    @Before fun seed() = runBlocking {
        // `ImportState` is global, so a message left by an earlier test would otherwise show up in
        // the next one.
        ImportState.message = ""
        server = StubServer.start(0)
        repo = memoryRepo()
        Seeder.seedIfEmpty(repo)
        val chapter = repo.chapterDao.getAll().minBy { it.sortOrder }
        kp = repo.knowledgePointDao.getByChapter(chapter.id).first()
        (1..5).forEach { repo.questionDao.insert(Question(stemLatex = "练习题 $it", answerLatex = "$it", chapterId = chapter.id, knowledgePointId = kp.id, topics = "极限")) }
    }

    @After fun stop() = server.stop()

    @Composable
    private fun Screen(streak: Int = 0, days: Set<Long> = emptySet(), onCheckIn: () -> Unit = {}, onMakeUp: (Long) -> Unit = {}) {
        // A generate request sets this flag. The next composition passes it as `autoGenerate`, and
        // the consumed callback clears it.
        val auto = remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        PracticeScreen(
            repo = repo, aiClient = AiClient(AiConfig(baseUrl = server.baseUrl() + "/v1", apiKey = "sk-test")), epoch = 0,
            nav = nav, draft = remember { DraftController(repo, scope) }, onOpen = { opened += it },
            dailyNewLimit = 3, examMinutes = 30, streak = streak, checkInDays = days,
            onLocalCheckIn = onCheckIn, onMakeUpCheckIn = onMakeUp, onGoHomework = {}, onStartReview = {}, onGoAiPapers = {},
            autoGenerate = auto.value, onAutoGenerateConsumed = { auto.value = false }, onOpenLibrary = {}, onStartTour = {},
            autoExamPicker = false, onAutoExamPickerConsumed = {}, requestAiAction = { if (it == "generate") auto.value = true },
            pointsBalance = 12, checkedInToday = false, onCheckIn = {}, checkinReward = 5, checkinTip = "",
        )
    }

    private fun waitFor(text: String, timeout: Long = 20_000) =
        rule.waitUntil(timeout) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * The list is lazy, so rows must be scrolled to by tag before they exist as nodes.
     */
    private fun scrollTo(text: String) = rule.onNodeWithTag("practiceList").performScrollToNode(hasText(text, substring = true))

    @Test fun chapterListDrillsDownToAKnowledgePointsQuestionsAndOpensOne() {
        rule.setContent { Screen() }
        val chapter = runBlocking { repo.chapterDao.getById(kp.chapterId)!! }
        waitFor("随机 3 道")
        // The chapters' counts load after the chapters: look again from the top until one shows.
        rule.waitUntil(20_000) { runCatching { rule.onNodeWithTag("practiceList").performScrollToIndex(0); scrollTo("5题") }.isSuccess }
        tap(chapter.name)
        waitFor(kp.name)
        tap(kp.name)
        waitFor("练习题 2")
        tap("练习题 2")
        assertEquals(listOf("练习题 2"), opened.map { it.stemLatex })
        // The tapped question is the second one in the list, so the recorded open index is 1.
        assertEquals(1, nav.openIndex)
        // Back climbs to the knowledge points, then to the chapters.
        tap("← 返回"); waitFor(kp.name); assertEquals(null, nav.listTitle)
        tap("← 返回"); waitFor("随机 3 道")
    }

    @Test fun randomPracticeOfNPicksN() {
        rule.setContent { Screen() }
        tap("随机 3 道")
        rule.waitUntil { nav.listQuestions.size == 3 }
        waitFor("随机 3 道")
        // Three distinct ids show that no question is picked twice.
        assertEquals(3, nav.listQuestions.map { it.id }.distinct().size)
    }

    @Test fun aiGenerationForAChosenKnowledgePointStoresQuestionsUnderItAndOffersHomework() {
        rule.setContent { Screen() }
        tap("AI 出题")
        waitFor(kp.name)
        // The count field starts at 5 and is set to 2 before generating.
        rule.onNode(hasText("5") and hasSetTextAction()).performTextReplacement("2")
        tap(kp.name)
        tap("开始出题")
        waitFor("这次导入的 2 道题")
        // Only AI-sourced rows under the knowledge point are counted, which leaves out the five
        // seeded ones.
        val stored = runBlocking { repo.questionDao.getByKnowledgePoint(kp.id) }.filter { it.source == QuestionSource.AI }
        assertEquals(2, stored.size)
        assertTrue(stored.all { it.chapterId == kp.chapterId })
        // Confirming the offer turns the imported batch into one homework of two questions.
        tap("确定")
        rule.waitUntil(20_000) { runBlocking { repo.homeworkDao.getAll() }.size == 1 }
        waitFor("共 2 道题")
    }

    @Test fun variantsOfTheTopMistakesAreStored() {
        // A review time of 1 ms after the epoch lies in the past.
        runBlocking { repo.questionDao.getAll().first().let { repo.questionDao.update(it.copy(nextReviewAt = 1L)) } }
        rule.setContent { Screen() }
        tap("错题变式")
        waitFor("已照错题出 5 道变式")
        val variants = runBlocking { repo.questionDao.getAll() }.filter { it.source == QuestionSource.AI }
        // Five variants are stored, all under the knowledge point of the seeded questions.
        assertEquals(5, variants.size)
        assertTrue(variants.all { it.knowledgePointId == kp.id })
        waitFor("这次导入的 5 道题")
    }

    @Test fun pastedTextWithTwoQuestionsIsImported() {
        rule.setContent { Screen() }
        tap("导入题目")
        tap("粘贴文本")
        // Two numbered lines give two imported questions.
        rule.onNode(hasSetTextAction()).performTextInput("1. 求 \\lim_{x\\to0}\\frac{\\sin(2x)}{x}\n2. 设 f(x)=x^{3}，求 f'(2)")
        tap("导入")
        waitFor("已导入 2 道题")
        assertEquals(2, runBlocking { repo.questionDao.getBySource(QuestionSource.IMPORT.name) }.size)
        waitFor("这次导入的 2 道题")
    }

    @Test fun aMockExamStartsOnlyOnceItsQuestionsLoad() {
        rule.setContent { Screen() }
        tap("模拟考试")
        // With the proof type chosen, no question matches, so no exam starts and `nav` keeps no
        // exam state.
        tap("证明")
        tap("开始")
        waitFor("没有符合条件的题")
        assertFalse(nav.inLocalExam)
        assertNull(nav.examDraftBase)
        tap("模拟考试")
        tap("开始")
        // The second attempt finds questions, and `nav` then holds the exam flag and a draft base
        // before the submit button shows.
        rule.waitUntil { nav.inLocalExam }
        assertNotNull(nav.examDraftBase)
        waitFor("交卷")
    }

    @Test fun checkInCardChecksInTodayAndMakesUpAMissedDayAndTheStreakFollows() {
        // The store uses the Robolectric application context. Its settings flow drives streak and
        // days through the collected state.
        val store = SettingsStore(ApplicationProvider.getApplicationContext())
        rule.setContent {
            val s by store.settings.collectAsState(AppSettings())
            val scope = rememberCoroutineScope()
            Screen(s.checkInStreak, s.checkInDays, { scope.launch { store.checkInToday() } }, { day -> scope.launch { store.makeUpCheckIn(day) } })
        }
        scrollTo("连续打卡")
        waitFor("连续打卡 0 天")
        rule.onNodeWithText("打卡").performClick()
        waitFor("连续打卡 1 天"); waitFor("已打卡 ✓")
        // The make-up button first offers 6 days and, after one is used, 5.
        tap("补卡（可补 6 天）")
        val today = Streak.normalizeDay(System.currentTimeMillis())
        // `today - 1` is the previous day in the units `normalizeDay` returns, and its button
        // label is built with the same `Streak` helpers.
        tap("${Streak.dateLabel(today - 1)} 周${Streak.weekdayLabel(today - 1)}")
        waitFor("连续打卡 2 天")
        waitFor("补卡（可补 5 天）")
        // The stored days are exactly today and yesterday.
        assertEquals(setOf(today, today - 1), runBlocking { store.load() }.checkInDays)
    }
}
