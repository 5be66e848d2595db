/*
 * Runs the import, generation, practice and export services against an in-memory seeded repository
 * and an AiClient that calls a StubServer with its own key. Before each test, setUp starts the
 * server, builds the client and database, and seeds the textbook; tearDown closes the database and
 * stops the server. ImportCoordinator receives text and vision ask functions made from the client.
 * QuestionGenerator receives a text ask wrapped to count its calls. The practice test never
 * contacts the server, and the report test reads the KaTeX files from the app's assets.
 */
package com.brasania.rescuer.domain.service

import androidx.test.core.app.ApplicationProvider
import com.brasania.rescuer.ai.AiClient
import com.brasania.rescuer.ai.AiConfig
import com.brasania.rescuer.data.db.AppDatabase
import com.brasania.rescuer.data.memoryDb
import com.brasania.rescuer.data.model.AttemptResult
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.model.QuestionSource
import com.brasania.rescuer.data.model.QuestionType
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.data.seed.Seeder
import com.brasania.rescuer.generation.QuestionGenerator
import com.brasania.rescuer.importing.ImportCoordinator
import com.brasania.rescuer.ui.AiHelpers
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private lateinit var server: StubServer
    private lateinit var repo: Repository
    private lateinit var ai: AiClient
    private lateinit var db: AppDatabase

    @Before
    fun setUp() = runBlocking {
        server = StubServer.start(0)
        // A plain base URL and the client's own key, so no login token or points are involved.
        ai = AiClient(AiConfig(baseUrl = server.baseUrl(), apiKey = "sk-own-key"))
        db = memoryDb()
        repo = Repository(db)
        // Seeding fills the chapters and knowledge points that classification and generation look
        // up.
        Seeder.seedIfEmpty(repo)
    }

    @After
    fun tearDown() { db.close(); server.stop() }

    /**
     * Builds a fresh coordinator per call; all of them share the same repository and client.
     */
    private fun coordinator() = ImportCoordinator(repo, AiHelpers.textAsk(ai), AiHelpers.visionAsk(ai))
    /**
     * first throws if a question was stored with no matching chapter.
     */
    private suspend fun chapterOf(q: Question) = repo.chapterDao.getAll().first { it.id == q.chapterId }.name

    @Test
    fun pastedTextWithTwoQuestionsIsSegmentedClassifiedAndStored() = runBlocking {
        // The numbers 1. and 2. split the pasted text into two questions.
        val r = coordinator().importText("1. 求极限 \\lim_{x\\to 0}\\frac{\\sin 3x}{x}\n2. 求函数 y = x^{3} 的导数")
        assertEquals(2, r.count)
        val stored = r.questionIds.map { repo.questionDao.getById(it)!! }
        assertTrue(stored[0].stemLatex.contains("\\lim"))
        // The chapter name doubles as the failure message, showing where a question landed.
        assertTrue(chapterOf(stored[0]), chapterOf(stored[0]).contains("极限"))
        assertTrue(chapterOf(stored[1]), chapterOf(stored[1]).contains("导数"))
        assertEquals(QuestionSource.IMPORT, stored[0].source)
        // One import makes one batch row, named for text import.
        assertEquals("文本导入", repo.importBatchDao.getAll().single().sourceName)
    }

    @Test
    fun generationByKnowledgePointStoresThatPointAndVerifiesEachQuestionOnce() = runBlocking {
        val kp = repo.knowledgePointDao.getAll().first { it.name.contains("洛必达") }
        var asks = 0
        val ask = AiHelpers.textAsk(ai)
        // The lambda counts every prompt the generator sends, then passes it on to the real ask.
        val ids = QuestionGenerator(repo, { p -> asks++; ask(p) }).generateByKnowledgePoints(listOf(kp.id), 2)
        assertEquals(2, ids.size)
        ids.map { repo.questionDao.getById(it)!! }.forEach { q ->
            assertEquals(kp.id, q.knowledgePointId)
            assertEquals(kp.chapterId, q.chapterId)
            assertTrue(q.aiGenerated)
            assertTrue(q.answerLatex.isNotBlank())   // the stand-in's own solving confirms it
        }
        // One generation request, then crossVerifyTimes (2) solving requests per question.
        assertEquals(1 + 2 * 2, asks)
    }

    @Test
    fun wrongPracticeAnswerSchedulesAReviewAndARightReviewAdvancesTheStage() = runBlocking {
        // Starts at stage 3 so the drop after a wrong review is visible.
        val id = repo.questionDao.insert(Question(stemLatex = "求 \\lim_{x\\to0} \\frac{\\sin x}{x}", reviewStage = 3))
        val practice = PracticeService(repo)
        practice.submitResult(id, AttemptResult.WRONG)
        // A wrong practice answer sets a next review and lists the question among the mistakes.
        assertNotNull(repo.questionDao.getById(id)!!.nextReviewAt)
        assertEquals(listOf(id), repo.questionDao.getMistakes().map { it.id })
        val now = 1_000_000L
        // now is passed in so the schedule can be checked exactly.
        ReviewService(repo).recordReview(id, correct = false, now = now)
        // After the wrong review the question is at stage 1.
        assertEquals(1, repo.questionDao.getById(id)!!.reviewStage)
        practice.submitReview(id, AttemptResult.CORRECT, now)
        val q = repo.questionDao.getById(id)!!
        assertEquals(2, q.reviewStage)
        // Stage 2 waits 2 days: 2 × 86,400,000 ms = 172,800,000 ms after now.
        assertEquals(now + 2 * 86_400_000L, q.nextReviewAt)
        // Each of the three calls stored one attempt.
        assertEquals(3, repo.attemptDao.getAll().size)
    }

    @Test
    fun wordDocumentAndCsvImport() = runBlocking {
        // A minimal Word document body. The first paragraph holds an escaped ampersand, and the
        // second splits its text across two runs.
        val xml = "<w:document><w:body><w:p><w:r><w:t>1. 求导数 y = x^{2} &amp; y'</w:t></w:r></w:p>" +
            "<w:p><w:r><w:t xml:space=\"preserve\">2. 求极限 </w:t></w:r><w:r><w:t>\\lim_{x\\to\\infty}\\frac{1}{x}</w:t></w:r></w:p></w:body></w:document>"
        // A .docx file is a zip archive; these two entries are all the import reads here.
        val docx = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { z ->
                z.putNextEntry(ZipEntry("[Content_Types].xml")); z.write("<Types/>".toByteArray()); z.closeEntry()
                z.putNextEntry(ZipEntry("word/document.xml")); z.write(xml.toByteArray()); z.closeEntry()
            }
        }.toByteArray()
        val word = coordinator().importDocx(docx)
        assertEquals(2, word.count)
        // The list number is stripped and &amp; is decoded to &.
        assertEquals("求导数 y = x^{2} & y'", repo.questionDao.getById(word.questionIds[0])!!.stemRaw)

        // A CSV with a header row. Doubled quotes inside a quoted field stand for one quote, and
        // the second row has an empty answer.
        val csv = "题干,答案,题型,难度\n\"求 \\int_0^1 x\\,dx，写成分数\",\\frac{1}{2},fill,2\n\"证明：\"\"e>2\"\"\",,proof,9\n"
        val r = coordinator().importCsv(csv)
        val (fill, proof) = r.questionIds.map { repo.questionDao.getById(it)!! }
        assertEquals("求 \\int_0^1 x\\,dx，写成分数", fill.stemRaw)
        // The type column's fill maps to BLANK, and proof maps to PROOF.
        assertEquals(QuestionType.BLANK, fill.questionType)
        assertEquals(2, fill.difficulty)
        assertEquals("证明：\"e>2\"", proof.stemRaw)
        assertEquals(QuestionType.PROOF, proof.questionType)
        // Difficulty 9 is out of range and is stored as 5.
        assertEquals(5, proof.difficulty)
        // The proof row has no answer, so it is marked suspect.
        assertEquals("suspect", proof.verifyStatus)
    }

    @Test
    fun examReportHtmlHoldsEachQuestionItsScoreAndTheKatexFromTheAppAssets() {
        val assets = ApplicationProvider.getApplicationContext<android.content.Context>().assets
        // A local helper that reads a file under the app's katex asset folder as UTF-8 text.
        fun asset(p: String) = assets.open("katex/$p").use { it.readBytes().toString(Charsets.UTF_8) }
        val katex = KaTeXBundle(asset("katex.min.css"), asset("katex.min.js"), asset("contrib/auto-render.min.js"))
        val qs = listOf(
            Question(id = 1, stemLatex = "若 x < 1，求 \\frac{1}{x}", answerLatex = "\\frac{1}{2}"),
            Question(id = 2, stemLatex = "求 \$\\int_0^1 x dx\$", solutionLatex = "Step 1\nStep 2"),
        )
        // The lambda gives each question's score: 7 for id 1 and 10 for the rest. 17 and 20 are
        // the printed totals.
        val html = ExamReportExporter.buildHtml(qs, { if (it.id == 1L) 7 else 10 }, 17, 20, 45, katex)
        // The < is HTML-escaped, and a stem without dollar signs is wrapped in them for KaTeX.
        assertTrue(html.contains("若 x &lt; 1，求 \$\\frac{1}{x}\$"))
        assertTrue(html.contains("答案：\$\\frac{1}{2}\$"))
        // A stem that already has dollar signs is kept as it is.
        assertTrue(html.contains("求 \$\\int_0^1 x dx\$"))
        // Newlines in the solution become <br>.
        assertTrue(html.contains("Step 1<br>Step 2"))
        assertTrue(html.contains("本题得分：7 / 10") && html.contains("本题得分：10 / 10"))
        assertTrue(html.contains("总分：17 / 20"))
        assertTrue(html.contains(katex.js) && html.contains("renderMathInElement(document.body"))
        // The render call comes after the last question's score, so it runs once the whole body is
        // in place.
        assertTrue(html.indexOf("renderMathInElement(document.body") > html.lastIndexOf("本题得分"))
    }
}
