/*
 * Drives QuestionDetailScreen under Robolectric with a seeded in-memory repository, settings
 * loaded from SettingsStore and an AiClient pointed at a local server that each test starts fresh.
 * Each test inserts a question and composes the screen through open. It then presses labels and
 * polls the repository or the semantics tree with waitUntil, because saves and AI replies finish
 * asynchronously. The host in open keeps the shown question in state and reloads it from the
 * repository whenever the screen calls onAnswered, so labels that depend on stored fields, such as
 * the review stage, show the saved values. Tests that need a failed request or a cache hit stop
 * the server partway through.
 */
package com.brasania.rescuer.ui.screens

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.brasania.rescuer.ai.AiClient
import com.brasania.rescuer.ai.AiConfig
import com.brasania.rescuer.data.memoryRepo
import com.brasania.rescuer.data.model.AttemptMode
import com.brasania.rescuer.data.model.AttemptResult
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.model.QuestionType
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.data.seed.Seeder
import com.brasania.rescuer.domain.service.PracticeService
import com.brasania.rescuer.settings.SettingsStore
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServer

/** The question screen as the shell opens it: real Repository, settings from SettingsStore, AiClient on the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h1400dp")
class QuestionDetailScreenTest {
    /**
     * Order -10 makes this the outer rule, so its finished step runs after the compose rule has
     * torn down.
     */
    @get:Rule(order = -10) val drain = DrainMainLooper()
    @get:Rule val compose = createComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * JUnit makes a new instance for each test, so every test gets its own empty repository.
     */
    private val repo = memoryRepo()
    private lateinit var server: StubServer
    /**
     * Counts calls of onNext and starts at 0 in each test.
     */
    private var nexts = 0

    @Before fun start() {
        // The server's address is read back through baseUrl in open, so open must run after this.
        server = StubServer.start(0)
        // The editing test relies on this seed for at least one knowledge point and its chapter;
        // otherwise last() there throws.
        runBlocking { Seeder.seedIfEmpty(repo) }
    }

    /**
     * runCatching stops a failing stop, such as after a test that already stopped the server, from
     * failing the test.
     */
    @After fun stop() { runCatching { server.stop() } }

    /**
     * Reading the row back gives the question its generated id, which open's onAnswered uses to
     * reload it; the !! fails the test if the row is missing.
     */
    private fun insert(q: Question) = runBlocking { repo.questionDao.getById(repo.questionDao.insert(q))!! }
    private fun stored(id: Long) = runBlocking { repo.questionDao.getById(id)!! }
    private fun attempts() = runBlocking { repo.attemptDao.getAll() }
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Returns a count instead of asserting, so waitUntil can poll for it and 0 can prove that a
     * text is absent.
     */
    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().size

    /** As the shell does: settings read from the store, the question re-read when the screen reports a change. */
    private fun open(q: Question, review: Boolean = false) {
        // Settings are read once, before composition, so a later change to the store is not passed
        // to the screen.
        val settings = runBlocking { SettingsStore(ctx).load() }
        val ai = AiClient(AiConfig(baseUrl = server.baseUrl(), apiKey = "sk-own-key"))
        compose.setContent {
            var shown by remember { mutableStateOf(q) }
            val scope = rememberCoroutineScope()
            // onAnswered launches in the composition's scope and replaces the shown question with
            // the stored copy, which recomposes the screen with the updated fields.
            QuestionDetailScreen(
                repo, shown, ai, settings.variantAfterCorrect, settings.hintLevels, onBack = {},
                hasNext = true, hasList = true, onNext = { nexts++ },
                onAnswered = { scope.launch { shown = repo.questionDao.getById(q.id)!! } },
                inReviewSession = review,
            )
        }
    }

    /**
     * "卡住了" should reveal only hint1; the count of 0 proves hint2 is still hidden until "全部"
     * reveals it and the answer.
     */
    @Test fun aStoredQuestionShowsItsStemHintsAndAnswer() {
        open(insert(Question(stemLatex = "求函数的极值点", hint1 = "先求导数", hint2 = "令导数为零", answerLatex = "极小值点为一")))
        compose.onNodeWithText("求函数的极值点").assertExists()
        tap("卡住了")
        compose.onNodeWithText("先求导数").assertExists()
        assertEquals(0, shows("令导数为零"))
        tap("全部")
        compose.onNodeWithText("令导数为零").assertExists()
        compose.onNodeWithText("极小值点为一").assertExists()
    }

    /**
     * After "不会" is pressed, the attempt is saved as WRONG and nextReviewAt is set. "下一题" then
     * calls onNext at once (nexts becomes 1) without the skip question that appears when nothing
     * was judged.
     */
    @Test fun notKnownRecordsAWrongAttemptDueNowAndNextNoLongerAsksToSkip() {
        val q = insert(Question(stemLatex = "计算一加一"))
        open(q)
        tap("不会")
        // Waits for the confirmation because the save is asynchronous; reading attempts earlier
        // could find none.
        compose.waitUntil(15_000) { shows("已记入今日待刷 · 练习不改进度") == 1 }
        assertEquals(AttemptResult.WRONG, attempts().single().result)
        assertNotNull(stored(q.id).nextReviewAt)
        tap("下一题")
        assertEquals(1, nexts)
        assertEquals(0, shows("还没判断会不会，直接跳过？"))
    }

    /**
     * With inReviewSession true, "会" should store a REVIEW attempt and move reviewStage from 1 to
     * 2.
     */
    @Test fun knownInAReviewSessionAdvancesTheStage() {
        val q = insert(Question(stemLatex = "计算二加二", reviewStage = 1))
        open(q, review = true)
        tap("会")
        compose.waitUntil(15_000) { stored(q.id).reviewStage == 2 }
        assertEquals(AttemptMode.REVIEW, attempts().single().mode)
        // This needs its own wait because the label changes only after onAnswered has reloaded the
        // question.
        compose.waitUntil(15_000) { shows("2/6") == 1 }
    }

    @Test fun aChoiceQuestionChecksThePickedOption() {
        open(insert(Question(stemLatex = "一加一等于 A. 1 B. 2 C. 3 D. 4", answerLatex = "B", questionType = QuestionType.CHOICE)))
        // The option's label joins its letter and text from the stem, here "B. 2" → "B 2"; it
        // matches the answer "B", so the attempt is CORRECT.
        tap("B 2")
        compose.waitUntil(15_000) { attempts().isNotEmpty() }
        assertEquals(AttemptResult.CORRECT, attempts().single().result)
        tap("下一题")
        assertEquals(1, nexts)
    }

    /**
     * Calls PracticeService directly, without the UI: the answer "$2$" matches option B's text "2"
     * but not option A's "1".
     */
    @Test fun aChoiceAnswerStoredAsTheOptionTextIsMatchedByText() = runBlocking {
        val q = Question(stemLatex = "A. 1 B. 2", answerLatex = "\$2\$", questionType = QuestionType.CHOICE)
        assertTrue(PracticeService(repo).checkChoice(q, "B", "2"))
        assertFalse(PracticeService(repo).checkChoice(q, "A", "1"))
    }

    /**
     * The question has no answerLatex. The test expects the server's reply to store "3" and the
     * "生成" button to disappear once an answer exists.
     */
    @Test fun aiSolveFillsAMissingAnswerAndSavesIt() {
        val q = insert(Question(stemLatex = "求 \$\\lim_{x \\to 0} \\frac{\\sin(3x)}{x}\$"))
        open(q)
        tap("全部")
        tap("生成")
        compose.waitUntil(20_000) { stored(q.id).answerLatex == "3" }
        compose.waitUntil(15_000) { shows("生成") == 0 }
    }

    @Test fun aFailedExplanationIsShownAndTheButtonWorksAgain() {
        open(insert(Question(stemLatex = "计算三加三")))
        // With the server stopped before the request, the connection error text must appear once
        // and the button must be enabled again.
        server.stop()
        tap("让 AI 讲")
        compose.waitUntil(20_000) { shows("Failed to connect", substring = true) == 1 }
        compose.onNodeWithText("让 AI 讲").assertIsEnabled()
    }

    @Test fun aFlaggedQuestionCanBeUnflagged() {
        val q = insert(Question(stemLatex = "题面有误的题", flagged = true))
        open(q)
        // "更多" opens the menu that holds "取消标记", which clears flagged in the stored row.
        tap("更多")
        compose.onNodeWithText("取消标记").performClick()
        compose.waitUntil(15_000) { !stored(q.id).flagged }
    }

    @Test fun editingMovesTheQuestionToAnotherKnowledgePoint() {
        // Picks the last seeded knowledge point and its chapter. A chapter must be picked first,
        // because the test waits for the knowledge point's entry only after that click.
        val kp = runBlocking { repo.knowledgePointDao.getAll() }.last()
        val chapter = runBlocking { repo.chapterDao.getById(kp.chapterId) }!!
        val q = insert(Question(stemLatex = "待归类的题"))
        open(q)
        // The panel and its item are pressed by their click actions: a touch can miss while the LaTeX lays out.
        compose.onNodeWithText("更多").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(15_000) { shows("编辑") == 1 }
        compose.onNodeWithText("编辑").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(15_000) { shows("○ ${chapter.name}") == 1 }
        // performScrollTo brings the entry into view before clicking, since the list can be longer
        // than the visible area.
        compose.onNodeWithText("○ ${chapter.name}").performScrollTo().performClick()
        compose.waitUntil(15_000) { shows("○ ${kp.name}") == 1 }
        compose.onNodeWithText("○ ${kp.name}").performScrollTo().performClick()
        compose.onNodeWithText("保存").performClick()
        compose.waitUntil(15_000) { stored(q.id).knowledgePointId == kp.id }
        // Saving a knowledge point must also store its chapter.
        assertEquals(chapter.id, stored(q.id).chapterId)
        compose.waitUntil(15_000) { shows("已更新题型/归属") == 1 }
    }

    private fun openFollowUp() {
        // The solution has two steps; "全部" reveals it and "追问" opens the follow-up controls.
        open(insert(Question(stemLatex = "计算 \$2 \\times 3\$", solutionLatex = "Step 1: 写出乘法算式\nStep 2: 得到结果六")))
        tap("全部")
        tap("追问")
    }

    /**
     * The first ask goes to the server. After the server is stopped, the same ask on the same step
     * is answered again, and askCacheDao.count() staying at 1 shows the second answer added no
     * entry.
     */
    @Test fun aFollowUpOnAStepIsAnsweredAndTheSameAskComesFromTheCache() {
        openFollowUp()
        // The step's number is drawn as a formula after the word "Step", so the step is found by its words.
        compose.onAllNodesWithText("写出乘法算式", substring = true).onLast().performClick()
        compose.onNodeWithText("为什么可以这样？").performClick()
        compose.waitUntil(20_000) { shows("你问的是：为什么可以这样？") == 1 }
        server.stop() // from here on only the cache can answer
        // onFirst is used because, after the first reply, the exact label can match more than one
        // node, which would make onNodeWithText fail.
        compose.onAllNodesWithText("为什么可以这样？").onFirst().performClick()
        compose.waitUntil(20_000) { shows("你问的是：为什么可以这样？") == 2 }
        assertEquals(1, runBlocking { repo.askCacheDao.count() })
    }

    @Test fun aFollowUpAskingForAFlowChartShowsItsDiagram() {
        openFollowUp()
        // "解题流程图" asks for a diagram. The test expects two of its node texts to be drawn and no
        // notice that the drawing broke the format.
        tap("解题流程图")
        compose.waitUntil(20_000) { shows("先化简再计算") == 1 }
        compose.onNodeWithText("代入计算得6").assertExists()
        assertEquals(0, shows("AI 这次没按规范画图", substring = true))
    }
}
