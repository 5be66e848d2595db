/*
 * Room data access for AI-built papers and the questions that belong to them, linked only by each
 * question's paperId. A paper is inserted first, and its returned row id goes into the questions'
 * paperId before they are inserted. Deletion is split per table, so removing a paper means calling
 * both deletePaper and deleteQuestions with the same id.
 */
package com.brasania.rescuer.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.brasania.rescuer.data.model.AiPaper
import com.brasania.rescuer.data.model.AiPaperQuestion

@Dao
interface AiPaperDao {
    @Insert suspend fun insertPaper(p: AiPaper): Long
    @Insert suspend fun insertQuestions(qs: List<AiPaperQuestion>)
    /**
     * Newest first, going by the auto-increment id rather than by createdAt.
     */
    @Query("SELECT * FROM ai_paper ORDER BY id DESC") suspend fun getAllPapers(): List<AiPaper>
    /**
     * Questions come back by position, and id breaks ties when two rows share a position.
     */
    @Query("SELECT * FROM ai_paper_question WHERE paperId=:paperId ORDER BY position, id")
    suspend fun getQuestions(paperId: Long): List<AiPaperQuestion>
    @Query("DELETE FROM ai_paper_question WHERE paperId=:paperId") suspend fun deleteQuestions(paperId: Long)
    /**
     * Removes only the ai_paper row; questions with this paperId stay until deleteQuestions is
     * called for it.
     */
    @Query("DELETE FROM ai_paper WHERE id=:id") suspend fun deletePaper(id: Long)
    @Query("DELETE FROM ai_paper") suspend fun deleteAllPapers()
    @Query("DELETE FROM ai_paper_question") suspend fun deleteAllQuestions()
    // —— 原样写入（含 id）——
    @Insert @JvmSuppressWildcards suspend fun insertPaperRaw(p: AiPaper): Long
    /**
     * A plain insert with the default abort strategy, so an id that already exists in
     * ai_paper_question makes the call fail.
     */
    @Insert @JvmSuppressWildcards suspend fun insertQuestionsRaw(qs: List<AiPaperQuestion>)
    @Query("SELECT * FROM ai_paper_question") suspend fun getAllQuestions(): List<AiPaperQuestion>
    // 按 id 取一张卷
    @Query("SELECT * FROM ai_paper WHERE id=:id") suspend fun getPaper(id: Long): AiPaper?
}
