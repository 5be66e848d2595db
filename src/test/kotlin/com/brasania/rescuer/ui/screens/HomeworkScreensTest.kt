/*
 * Tests the homework home, list, detail and learn-mode screens against an in-memory repository.
 * Field initializers run in order: the bank is seeded and two plain questions are inserted, then
 * one homework is created holding both. So every test starts with that single homework. `waitText`
 * waits for an exact number of matching nodes, so a count of 0 waits for text to disappear.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.brasania.rescuer.data.memoryRepo
import com.brasania.rescuer.data.model.Attempt
import com.brasania.rescuer.data.model.AttemptResult
import com.brasania.rescuer.data.model.Homework
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.seed.Seeder
import com.brasania.rescuer.domain.service.HomeworkService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeworkScreensTest {
    @get:Rule(order = -10) val drain = DrainMainLooper()
    @get:Rule val rule = createComposeRule()
    private val repo = memoryRepo()
    /**
     * JUnit builds a new instance for each test, so each test gets its own repository, questions
     * and homework.
     */
    private val qids = runBlocking {
        Seeder.seedIfEmpty(repo)
        listOf("甲题", "乙题").map { repo.questionDao.insert(Question(stemLatex = it)) }
    }
    private val hwId = runBlocking { HomeworkService(repo).create("第一周", qids) }

    private fun waitText(text: String, count: Int = 1) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().size == count }

    /**
     * Dialog buttons share labels with buttons on the screen behind them, so matching requires a
     * dialog ancestor.
     */
    private fun dialogButton(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test
    fun listedOnHomeAndListThenRenamedAndDeleted() {
        // The state lives outside `setContent`, so the callbacks switch between the home and list
        // screens by writing to it.
        var browse by mutableStateOf(false)
        rule.setContent {
            if (browse) HomeworkListScreen(repo, onOpen = {}, onBack = { browse = false })
            else HomeworkHomeScreen(repo, onOpen = {}, onViewAll = { browse = true })
        }
        waitText("第一周")
        rule.onNodeWithText("共 1 份作业 · 2 道题").assertExists()
        rule.onNodeWithText("选择作业").performScrollTo().performClick()

        waitText("共 2 题 · 做过 0 · 对 0")
        rule.onNodeWithText("改名").performClick()
        // Replacing the text in the dialog's field renames the homework once "save" is tapped.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("第二周")
        dialogButton("保存").performClick()
        waitText("第二周")

        rule.onNodeWithContentDescription("删除").performClick()
        dialogButton("删除").performClick()
        waitText("还没有作业。\n导入一批题之后会问你要不要把它们放进一个作业里。")
        // Deleting the homework leaves both questions in the bank, in their original order.
        assertEquals(listOf("甲题", "乙题"), runBlocking { repo.questionDao.getAll().map { it.stemLatex } })
    }

    @Test
    fun detailShowsProgressStepsInLearnModeAndRemovesAQuestion() {
        // One correct attempt on the first question gives 1 of 2 done, 1 correct, 100% accuracy
        // and 50% completion.
        runBlocking { repo.attemptDao.insert(Attempt(questionId = qids[0], result = AttemptResult.CORRECT)) }
        val hw: Homework = runBlocking { repo.homeworkDao.getById(hwId)!! }
        var learning by mutableStateOf<List<Question>?>(null)
        var index by mutableStateOf(0)
        rule.setContent {
            // When `learning` is non-null the learn screen shows, and the index is kept outside
            // the screen.
            learning?.let { HomeworkLearnScreen(repo, it, index, { i -> index = i }, onExit = { learning = null }) }
                ?: HomeworkDetailScreen(repo, hw, onOpenQuestion = { _, _ -> }, onLearn = { learning = it }, onExam = {}, onBack = {})
        }
        waitText("2 道题 · 做过 1 · 对 1 · 正确率 100%")
        waitText("完成度 50%（做过 1 / 2）")
        waitText("✓ 做过·对")
        rule.onNodeWithText("边学边做").performClick()
        assertEquals(qids, learning!!.map { it.id })
        // learn mode steps through the homework's questions one by one
        rule.onNodeWithText("下一题").performClick()
        // Moving on from an unanswered question asks for confirmation. "Skip" then advances the
        // index to 1.
        dialogButton("跳过").performClick()
        rule.waitUntil(15_000) { index == 1 }
        rule.onNodeWithText("上一题").assertExists()
        // On the last question of two, no "next" button is shown.
        rule.onAllNodesWithText("下一题").fetchSemanticsNodes().let { assertEquals(0, it.size) }
        rule.onNodeWithText("选择其他").performClick()
        // The filter chip counts the one question that has no attempt.
        waitText("只看未做（1）")

        // Two nodes read "选择". The header button comes first.
        rule.onAllNodesWithText("选择")[0].performClick() // the header button; the type chip reads the same
        rule.onNodeWithText("乙题").performClick()
        rule.onNodeWithText("移出所选(1)").performClick()
        dialogButton("移出").performClick()
        // After removal the second question is gone from the detail, and the homework's stored
        // count drops to 1.
        waitText("乙题", 0)
        assertEquals(1, runBlocking { repo.homeworkDao.getById(hwId)!!.questionCount })
    }
}
