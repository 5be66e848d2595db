/*
 * Room DAO over the question table whose methods all suspend, so they must be called from a
 * coroutine. Reads filter by folder, chapter, knowledge point, source, type, review schedule, flag
 * or verify status. Most list queries return rows by ascending id; the review queries sort by
 * nextReviewAt so the earliest comes first. Bulk updates detach folder or catalog links without
 * deleting any question.
 */
package com.brasania.rescuer.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.model.QuestionType

@Dao
interface QuestionDao {
    /**
     * On a key conflict the existing row is replaced; the returned value is the inserted row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(q: Question): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(qs: List<Question>): List<Long>

    @Update
    suspend fun update(q: Question)

    @Delete
    suspend fun delete(q: Question)

    @Query("SELECT * FROM question ORDER BY id ASC")
    suspend fun getAll(): List<Question>

    @Query("SELECT * FROM question WHERE id = :id")
    suspend fun getById(id: Long): Question?

    @Query("SELECT * FROM question WHERE folderId = :folderId ORDER BY id ASC")
    suspend fun getByFolder(folderId: Long): List<Question>

    @Query("SELECT * FROM question WHERE chapterId = :chapterId ORDER BY id ASC")
    suspend fun getByChapter(chapterId: Long): List<Question>

    @Query("SELECT * FROM question WHERE knowledgePointId = :kpId ORDER BY id ASC")
    suspend fun getByKnowledgePoint(kpId: Long): List<Question>

    /**
     * Substring match on either stem column, with no ORDER BY; a % or _ inside the keyword acts as
     * a LIKE wildcard.
     */
    @Query("SELECT * FROM question WHERE stemLatex LIKE '%' || :keyword || '%' OR stemRaw LIKE '%' || :keyword || '%'")
    suspend fun search(keyword: String): List<Question>

    /** 错题列表：在复习计划里的题（判错即排入复习） */
    @Query("SELECT * FROM question WHERE nextReviewAt IS NOT NULL ORDER BY nextReviewAt ASC")
    suspend fun getMistakes(): List<Question>

    /**
     * No ORDER BY, so the row order is left to SQLite.
     */
    @Query("SELECT * FROM question WHERE flagged = 1")
    suspend fun getFlagged(): List<Question>

    /**
     * Only scheduled questions whose nextReviewAt is at or before now, earliest first, capped at
     * limit rows.
     */
    @Query("SELECT * FROM question WHERE nextReviewAt IS NOT NULL AND nextReviewAt <= :now ORDER BY nextReviewAt ASC LIMIT :limit")
    suspend fun getDueForReview(now: Long, limit: Int): List<Question>

    /** Detaches the folder's questions; they stay. */
    @Query("UPDATE question SET folderId = NULL WHERE folderId = :folderId")
    suspend fun clearFolder(folderId: Long)

    /**
     * Ids with no matching row are ignored.
     */
    @Query("DELETE FROM question WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    /**
     * Drops every question's chapter and knowledge point links; the questions stay.
     */
    @Query("UPDATE question SET chapterId = NULL, knowledgePointId = NULL")
    suspend fun clearCatalog()

    @Query("SELECT * FROM question WHERE source = :source ORDER BY id ASC")
    suspend fun getBySource(source: String): List<Question>

    @Query("SELECT * FROM question WHERE questionType = :type ORDER BY id ASC")
    suspend fun getByType(type: QuestionType): List<Question>

    @Query("SELECT COUNT(*) FROM question")
    suspend fun count(): Int

    /**
     * Plain = comparison, so only suspect in exactly that spelling and case matches.
     */
    @Query("SELECT * FROM question WHERE verifyStatus = 'suspect'")
    suspend fun getSuspect(): List<Question>

    @Query("DELETE FROM question")
    suspend fun deleteAll()
}
