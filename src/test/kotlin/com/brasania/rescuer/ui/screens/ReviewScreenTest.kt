/*
 * Composes ReviewScreen and ReviewSummaryScreen under Robolectric over a seeded in-memory
 * repository filled when the test instance is built. It adds three questions, each with one wrong
 * attempt whose age puts it in the today, this-week or earlier group. Two of them are due now and
 * one is due later. The first test checks the flat and grouped lists, removing a question from
 * review and setting its stage by hand. The second runs a session through onStartReview, shows the
 * summary, and returns with a raised reviewEpoch so the review page reloads.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brasania.rescuer.data.memoryRepo
import com.brasania.rescuer.data.model.Attempt
import com.brasania.rescuer.data.model.AttemptResult
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.seed.Seeder
import com.brasania.rescuer.domain.service.PracticeService
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Mistakes answered wrongly today, 3 days ago (both due now) and 10 days ago (due in 5 days). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class ReviewScreenTest {
    @get:Rule(order = -10) val drain = DrainMainLooper()
    @get:Rule val rule = createComposeRule()
    /**
     * Milliseconds in a day.
     */
    private val day = 86_400_000L
    /**
     * Read once per test instance; due times and attempt times are offsets from it, so the two
     * questions due now lie 2 s and 1 s in the past.
     */
    private val now = System.currentTimeMillis()
    private val repo = memoryRepo()
    /**
     * Runs in the initializer, so each test gets fresh rows; ids keeps the order 甲题, 乙题, 丙题 for
     * the indexing below.
     */
    private val ids = runBlocking {
        Seeder.seedIfEmpty(repo)
        // Each Triple is (stem, offset of nextReviewAt from now, age of the wrong attempt); for
        // example, 丙题 is due at now + 5 days and was answered 10 days ago.
        listOf(Triple("甲题", -2_000L, 0L), Triple("乙题", -1_000L, 3 * day), Triple("丙题", 5 * day, 10 * day)).map { (stem, due, ago) ->
            val id = repo.questionDao.insert(Question(stemLatex = stem, nextReviewAt = now + due))
            repo.attemptDao.insert(Attempt(questionId = id, result = AttemptResult.WRONG, timestamp = now - ago))
            id
        }
    }

    private fun waitText(text: String, count: Int = 1) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().size == count }

    /**
     * Limits the match to a dialog, so the confirm button is not mixed up with a row button of the
     * same label.
     */
    private fun dialogButton(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test
    fun mistakesFlatAndByDayThenRemovedAndStagedByHand() {
        rule.setContent { ReviewScreen(repo, onOpen = { _, _ -> }, dailyLimit = 20, onStartReview = {}) }
        // the two due ones are in today's list and in the mistakes list
        waitText("甲题", 2); waitText("乙题", 2); waitText("丙题")
        rule.onNodeWithText("按天分组").performClick()
        waitText("今天 · 1 道"); waitText("本周 · 1 道"); waitText("更早 · 1 道")
        rule.onNodeWithText("按天分组").performClick()

        // The first "移出" button is taken to belong to 甲题; after the dialog confirms, its
        // nextReviewAt must be null and its text gone from both lists.
        rule.onAllNodesWithText("移出")[0].performClick()
        dialogButton("移出").performClick()
        waitText("甲题", 0)
        assertNull(runBlocking { repo.questionDao.getById(ids[0])!!.nextReviewAt })

        // Takes the last "调档" button, which the assertion ties to 丙题 (ids[2]), and sets it to
        // stage 3.
        rule.onAllNodesWithText("调档").fetchSemanticsNodes().size.let { rule.onAllNodesWithText("调档")[it - 1].performClick() }
        dialogButton("3档").performClick()
        waitText("错 1 次 · 3档（共 6 档）")
        assertEquals(3, runBlocking { repo.questionDao.getById(ids[2])!!.reviewStage })
    }

    @Test
    fun dueTodayStartsASessionWhoseSummaryCountsRightAndWrong() {
        // While summary is null the review page is shown; setting it swaps in the summary screen.
        var summary by mutableStateOf<ReviewSummary?>(null)
        // Leaving the summary raises epoch, which reaches ReviewScreen as reviewEpoch; the test
        // then expects the page to show the updated count "今日复习 2 / 2".
        val epoch = mutableIntStateOf(0)
        rule.setContent {
            val scope = rememberCoroutineScope()
            summary?.let { ReviewSummaryScreen(it, onBack = { summary = null; epoch.intValue++ }, onAnotherRound = {}) }
                ?: ReviewScreen(repo, onOpen = { _, _ -> }, dailyLimit = 20, reviewEpoch = epoch.intValue, onStartReview = { batch ->
                    // the session answers the first right and the second wrong
                    scope.launch {
                        // Plays the session by hand: the first question is answered right and the
                        // second wrong. The summary then gets the batch size, 1 right, 1 wrong and
                        // the number still due.
                        val practice = PracticeService(repo)
                        practice.submitReview(batch[0].id, AttemptResult.CORRECT)
                        practice.submitReview(batch[1].id, AttemptResult.WRONG)
                        summary = ReviewSummary(batch.size, 1, 1, repo.questionDao.getDueForReview(System.currentTimeMillis(), 100).size, 0)
                    }
                })
        }
        // Only 甲题 and 乙题 are due, so the start button offers 2.
        waitText("开始刷题（剩 2 道）")
        rule.onNodeWithText("开始刷题（剩 2 道）").performClick()
        waitText("今日复习完成")
        rule.onNodeWithText("本轮做完了 2 / 2 道").assertExists()
        rule.onNodeWithText("正确率").assertExists(); rule.onNodeWithText("50%").assertExists()
        // Both the right count and the wrong count read "1 道".
        rule.onAllNodesWithText("1 道").fetchSemanticsNodes().size.let { assertEquals(2, it) }
        rule.onNodeWithText("返回复习首页").performClick()
        waitText("今日复习 2 / 2")
        rule.onNodeWithText("再复习一批").assertExists()
    }
}
