/*
 * Checks the Room layer in three ways. The app's real database opens at schema version 12 and
 * seeds a textbook outline. A JSON export from one repository imports into an empty one with the
 * same rows, plus a rollback snapshot. DAO queries return what the schema implies. Most tests use
 * memoryRepo, an in-memory database whose queries run on the calling thread; the first test uses
 * AppDatabase.get with the application context and closes it at the end.
 */
package com.brasania.rescuer.data

import androidx.test.core.app.ApplicationProvider
import com.brasania.rescuer.data.db.AppDatabase
import com.brasania.rescuer.data.model.Attempt
import com.brasania.rescuer.data.model.AttemptResult
import com.brasania.rescuer.data.model.Homework
import com.brasania.rescuer.data.model.HomeworkItem
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.data.seed.SeedData
import com.brasania.rescuer.data.seed.Seeder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    @Test
    fun freshInstallOpensAtVersion12AndSeedsTheTextbook() = runBlocking {
        val db = AppDatabase.get(ApplicationProvider.getApplicationContext())
        // The open helper's version must equal 12, so this number moves with any schema change.
        assertEquals(12, db.openHelper.readableDatabase.version)
        val repo = Repository(db)
        // "neu" picks the outline, and SeedData.byVersion("neu") returns that same outline for
        // comparison.
        Seeder.seedIfEmpty(repo, "neu")
        val outline = SeedData.byVersion("neu")
        // Chapters are compared in sortOrder, so seeding must keep the outline's chapter order.
        assertEquals(outline.map { it.name }, repo.chapterDao.getAll().sortedBy { it.sortOrder }.map { it.name })
        // Seeding writes one knowledge point row per outline point.
        assertEquals(outline.sumOf { it.points.size }, repo.knowledgePointDao.getAll().size)
        assertTrue(repo.knowledgePointDao.getAll().first().name.startsWith("1.1 "))
        db.close()
    }

    @Test
    fun exportedJsonImportsBackIntoAnEmptyDatabase() = runBlocking {
        val src = memoryRepo()
        Seeder.seedIfEmpty(src)
        // insert returns the new row id, which the lines below use to link attempts and homework
        // items.
        val q1 = src.questionDao.insert(Question(stemLatex = "\\int_0^1 x\\,dx", answerLatex = "1/2"))
        // nextReviewAt = 5 checks that a review schedule survives the round trip.
        val q2 = src.questionDao.insert(Question(stemLatex = "\\lim_{x\\to0}\\frac{\\sin x}{x}", nextReviewAt = 5L))
        src.attemptDao.insert(Attempt(questionId = q2, result = AttemptResult.WRONG))
        val hw = src.homeworkDao.insert(Homework(name = "第一周", questionCount = 2))
        src.homeworkDao.insertItems(listOf(HomeworkItem(hw, q1, 0), HomeworkItem(hw, q2, 1)))

        val dst = memoryRepo()
        // importJson returns the settings JSON that exportJson embedded, unchanged.
        val settings = dst.importJson(src.exportJson(settingsJson = "{\"fontScale\":1.2}"))

        assertEquals("{\"fontScale\":1.2}", settings)
        assertEquals(src.questionDao.getAll(), dst.questionDao.getAll())
        assertEquals(src.attemptDao.getAll(), dst.attemptDao.getAll())
        assertEquals(src.homeworkDao.getAll(), dst.homeworkDao.getAll())
        // Homework items keep their positions, so q1 at position 0 comes before q2.
        assertEquals(listOf(q1, q2), dst.homeworkDao.getQuestions(hw).map { it.id })
        assertEquals(src.chapterDao.getAll(), dst.chapterDao.getAll())
        // A malformed file fails and keeps the snapshot from before the last good import, which rollback restores.
        assertTrue(runCatching { dst.importJson("{") }.isFailure)
        assertTrue(dst.rollback())
        // dst held no questions before its one good import, so none remain after the rollback.
        assertTrue(dst.questionDao.getAll().isEmpty())
    }

    @Test
    fun queriesFollowTheSchemaTheCallersExpect() = runBlocking {
        val repo = memoryRepo()
        Seeder.seedIfEmpty(repo)
        val kp = repo.knowledgePointDao.getAll().first()
        val id = repo.questionDao.insert(Question(stemLatex = "x^2", knowledgePointId = kp.id, chapterId = kp.chapterId, folderId = 7))
        // Two attempts on one question: wrong at time 10, then correct at 20.
        repo.attemptDao.insert(Attempt(questionId = id, result = AttemptResult.WRONG, timestamp = 10))
        repo.attemptDao.insert(Attempt(questionId = id, result = AttemptResult.CORRECT, timestamp = 20))
        // latest result by time, per-knowledge-point stats from the question's point
        assertEquals(AttemptResult.CORRECT, repo.attemptDao.latestResult(id))
        // Attempts are grouped by the question's knowledge point: 2 in total, 1 of them wrong.
        assertEquals(listOf(kp.id to (2 to 1)), repo.attemptDao.statsByKnowledgePoint().map { it.kp to (it.total to it.wrong) })
        // lastWrongAt is the wrong attempt's timestamp, 10, even though a later correct attempt
        // exists.
        assertEquals(10L, repo.attemptDao.lastWrongByQuestion().single().lastWrongAt)
        // clearing a folder or the catalogue keeps the question and drops only the link
        repo.questionDao.clearFolder(7)
        // Drops both chapterId and knowledgePointId.
        repo.questionDao.clearCatalog()
        val q = repo.questionDao.getById(id)!!
        assertEquals(listOf(null, null, null), listOf(q.folderId, q.chapterId, q.knowledgePointId))
        // removing from review clears the schedule and the attempts
        repo.questionDao.update(q.copy(reviewStage = 2, nextReviewAt = 1))
        repo.removeFromReview(listOf(id))
        // The stage is back to 0 and no next review is set.
        assertEquals(listOf(0, null), repo.questionDao.getById(id)!!.let { listOf(it.reviewStage, it.nextReviewAt) })
        assertTrue(repo.attemptDao.getByQuestion(id).isEmpty())
    }
}
