/*
 * Tests AssistantScreen composed on its own, without the activity, against an in-memory repository
 * from memoryRepo and a StubServer started for each test instance. ownKey is an AiConfig whose
 * address is that server, so solving goes there and answers can be checked as numbers. A default
 * AiConfig instead routes the AI and picker buttons to onAction. PDF picking runs through
 * PickerHost, with the bytes coming from the content resolver's registered stream and the type
 * from PdfProvider.
 */
package com.brasania.rescuer.ui.screens

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.brasania.rescuer.ai.AiConfig
import com.brasania.rescuer.data.memoryRepo
import com.brasania.rescuer.data.repo.Repository
import kotlinx.coroutines.runBlocking
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class AssistantScreenTest {
    @get:Rule(order = -10) val drain = DrainMainLooper()
    @get:Rule val rule = createComposeRule()
    private val repo: Repository = memoryRepo()
    private val server = StubServer.start(0)
    private val ownKey = AiConfig("own", server.baseUrl(), "m", "own-key", true)

    @After fun stop() = server.stop()

    @Test
    fun typedQuestionIsSolvedAndAddedToTheBankWithItsAnswer() {
        // Rendered as consented, so the click reaches the server directly. 12+30 must come back as
        // "42" and be saved with a stem containing the sum.
        rule.setContent { AssistantScreen(ownKey, null, repo, 0, aiConsented = true, onAction = {}) }
        rule.onNode(hasSetTextAction()).performTextInput("计算 12+30")
        rule.onNodeWithText("AI 直接解").performClick()
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("加入题库") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("加入题库").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("已加入题库 →", substring = true).fetchSemanticsNodes().isNotEmpty() }
        val saved = runBlocking { repo.questionDao.getAll() }.single()
        assertEquals("42", saved.answerLatex)
        assertTrue(saved.stemLatex.contains("12+30"))
    }

    @Test
    fun pickedPdfTextBecomesQuestionsInTheInput() {
        val pdf = Uri.parse("content://test.pdf/q.pdf")
        Robolectric.setupContentProvider(PdfProvider::class.java, "test.pdf")
        PDFBoxResourceLoader.init(ApplicationProvider.getApplicationContext())  // as MainActivity does at start
        shadowOf(ApplicationProvider.getApplicationContext<Context>().contentResolver)
            .registerInputStream(pdf, samplePdf(listOf("1. Compute 3+4", "2. Compute 5*6")).inputStream())
        rule.setContent { PickerHost(pdf) { AssistantScreen(ownKey, null, repo, 0, aiConsented = true, onAction = {}) } }
        rule.onNodeWithText("选 PDF / 图片").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Compute 3+4\nCompute 5*6").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("已识别", substring = true).assertExists()
    }

    @Test
    fun withoutAiTheGateIsAskedAndNothingRuns() {
        var asked = 0
        // With no AI configured, both the solve and the pick buttons must call onAction, giving 2,
        // and neither produces an answer.
        rule.setContent { AssistantScreen(AiConfig(), null, repo, 0, aiConsented = true, onAction = { asked++ }) }
        rule.onNode(hasSetTextAction()).performTextInput("计算 1+1")
        rule.onNodeWithText("AI 直接解").performClick()
        rule.onNodeWithText("选 PDF / 图片").performClick()
        assertEquals(2, asked)
        rule.onNode(hasText("加入题库") and isEnabled()).assertDoesNotExist()
    }

    @Test
    fun calculatorAnswers() {
        rule.setContent { AssistantScreen(ownKey, null, repo, 0, aiConsented = true, onAction = {}) }
        rule.onNodeWithText("计算器").performClick()
        // 7 × 6 − 2 = 40, shown as a live preview before any equals key is pressed.
        listOf("7", "×", "6", "−", "2").forEach { rule.onNodeWithText(it).performScrollTo().performClick() }
        rule.onNodeWithText("= 40").assertExists()
    }

    /** Names the picked file's type; its bytes come from the resolver's registered stream. */
    class PdfProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Only getType gives a real answer. The other operations return null or 0, since the bytes
         * come from the resolver's registered stream.
         */
        override fun getType(uri: Uri) = "application/pdf"
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }
}
