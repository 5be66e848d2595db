/*
 * Drives the question library grid and the folder management page against `seededRepo()`, checking
 * each action through the DAOs rather than the screen alone. The library test chains search,
 * multi-delete, retyping, chapter filing and moving into a new folder over one shared state. Each
 * step depends on the previous one, so their order matters. The folder test checks that deleting a
 * folder detaches its questions without deleting them.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.brasania.rescuer.data.model.Folder
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.model.QuestionType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The question library and the folder management page. */
@RunWith(RobolectricTestRunner::class)
class LibraryScreensTest {
    @get:Rule(order = -10) val drain = DrainMainLooper()
    @get:Rule val rule = createComposeRule()
    private val repo = seededRepo()
    /**
     * Every call reads the DAO afresh, so assertions see the latest writes.
     */
    private fun questions() = runBlocking { repo.questionDao.getAll() }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    @Test fun libraryBrowsesSearchesDeletesReclassifiesAndMoves() {
        var opened: Question? = null
        rule.setContent { QuestionLibraryScreen(repo, onOpen = { opened = it }) }
        rule.waitForText("▸ 计算 题")
        // The grid lays out only what fits on the screen.
        val grid = rule.onNode(hasScrollToIndexAction())
        grid.performScrollToNode(hasText("▸ 选择 题"))
        grid.performScrollToNode(hasText("求积分", substring = true))
        rule.onNodeWithText("求积分", substring = true).performClick()
        // The integral question is expected at index 2 of `getAll`.
        assertEquals(questions()[2].id, opened?.id)

        rule.onNodeWithText("搜索题干").performTextInput("极限")
        // The search filters as text is typed. The integral question disappearing shows the filter
        // has applied.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("求积分", substring = true).fetchSemanticsNodes().isEmpty() }
        click("多选")
        rule.onAllNodesWithText("求极限", substring = true).run { get(0).performClick(); get(1).performClick() }
        click("删除所选")
        click("确定")
        // Deleting the two matching questions leaves two, so the bank held four before.
        rule.waitUntil(20_000) { questions().size == 2 }
        assertTrue(questions().none { it.stemLatex.contains("极限") })

        // The search field now shows the typed query, so it is found by that text and cleared to
        // bring the full list back.
        rule.onNodeWithText("极限").performTextClearance()
        rule.waitForText("求积分")
        rule.onNodeWithText("求积分", substring = true).performClick()
        // Retyping changes the type of the selected integral question to PROOF.
        click("改题型"); click("证明"); click("确定")
        rule.waitForText("已把 1 道题改成证明题")
        val chapter = runBlocking { repo.chapterDao.getAll().first() }
        click("归目录"); click(chapter.name); click("确定")
        rule.waitForText("已归档 1 道题")
        val integral = questions().first { it.stemLatex.contains("积分") }
        assertEquals(QuestionType.PROOF, integral.questionType)
        assertEquals(chapter.id, integral.chapterId)

        click("移到文件夹")
        rule.onNodeWithText("新建文件夹并移入").performTextInput("期末")
        click("新建并移入")
        // The move is asynchronous, so the test polls the question until it has a folder id.
        rule.waitUntil(20_000) { questions().first { it.id == integral.id }.folderId != null }
        assertEquals("期末", runBlocking { repo.folderDao.getAll().single().name })
    }

    @Test fun foldersAreCreatedRenamedAndDeletedWhileTheirQuestionsStay() {
        val q = runBlocking {
            // Putting one question into a folder beforehand makes the row show a count of 1.
            val f = repo.folderDao.insert(Folder(name = "旧夹子"))
            repo.questionDao.getAll().first().also { repo.questionDao.update(it.copy(folderId = f)) }
        }
        rule.setContent { FolderManagementScreen(repo, onBack = {}) }
        rule.waitForText("旧夹子")
        rule.onNodeWithText("1 题").assertExists()
        rule.onNodeWithText("新文件夹名称").performTextInput("新夹子")
        click("新建")
        rule.waitForText("新夹子")

        // The rename button at index 0 is expected to belong to the existing folder, which the
        // next line checks by its text.
        rule.onAllNodesWithText("改名")[0].performClick()
        rule.onNode(hasSetTextAction() and hasText("旧夹子")).performTextReplacement("期中")
        click("确定")
        rule.waitForText("期中")
        rule.onAllNodesWithText("删除")[0].performClick()
        click("确定")
        // Only the new folder remains after deleting the renamed one.
        rule.waitUntil(20_000) { runBlocking { repo.folderDao.getAll() }.map { it.name } == listOf("新夹子") }
        val kept = runBlocking { repo.questionDao.getById(q.id) }
        // The question survives with its folder id cleared.
        assertNull(kept!!.folderId)
    }
}
