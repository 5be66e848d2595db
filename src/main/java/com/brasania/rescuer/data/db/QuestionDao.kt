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
     * On a key conflict the stored row is replaced rather than an error raised.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(q: Question): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(qs: List<Question>): List<Long>

    @Update
    suspend fun update(q: Question)

    @Delete
    suspend fun delete(q: Question)

    @Query("SELECT * FROM questions ORDER BY createdAt DESC")
    suspend fun getAll(): List<Question>

    @Query("SELECT * FROM questions WHERE id = :id")
    suspend fun getById(id: Long): Question?

    @Query("SELECT * FROM questions WHERE folderId = :folderId ORDER BY sortOrder ASC")
    suspend fun getByFolder(folderId: Long): List<Question>

    @Query("SELECT * FROM questions WHERE chapterId = :chapterId ORDER BY createdAt DESC")
    suspend fun getByChapter(chapterId: Long): List<Question>

    @Query("SELECT * FROM questions WHERE kpId = :kpId ORDER BY createdAt DESC")
    suspend fun getByKnowledgePoint(kpId: Long): List<Question>

    /**
     * % or _ inside keyword act as wildcards; results have no set order.
     */
    @Query("SELECT * FROM questions WHERE stem LIKE '%' || :keyword || '%' OR answer LIKE '%' || :keyword || '%'")
    suspend fun search(keyword: String): List<Question>

    /** 错题列表：只要错误过（错题标记或系统判错）就算 */
    @Query("""
        SELECT DISTINCT q.* FROM questions q
        INNER JOIN attempts a ON a.questionId = q.id
        WHERE a.systemResult = 'WRONG' OR a.markedAsMistake = 1
        ORDER BY q.createdAt DESC
    """)
    /**
     * DISTINCT keeps a question with several wrong or marked attempts from appearing once per
     * matching attempt.
     */
    suspend fun getMistakes(): List<Question>

    @Query("SELECT * FROM questions WHERE flagged = 1 ORDER BY createdAt DESC")
    suspend fun getFlagged(): List<Question>

    /**
     * Oldest-due first, capped at limit; rows whose nextReviewAt is NULL never match.
     */
    @Query("SELECT * FROM questions WHERE nextReviewAt <= :now ORDER BY nextReviewAt ASC LIMIT :limit")
    suspend fun getDueForReview(now: Long, limit: Int): List<Question>

    @Query("DELETE FROM questions WHERE folderId = :folderId")
    suspend fun clearFolder(folderId: Long)

    /**
     * An empty ids list deletes nothing.
     */
    @Query("DELETE FROM questions WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    /**
     * Removes only rows whose source is exactly 'catalog'; the comparison is case-sensitive.
     */
    @Query("DELETE FROM questions WHERE source = 'catalog'")
    suspend fun clearCatalog()

    @Query("SELECT * FROM questions WHERE source = :source ORDER BY createdAt DESC")
    suspend fun getBySource(source: String): List<Question>

    @Query("SELECT * FROM questions WHERE type = :type ORDER BY createdAt DESC")
    suspend fun getByType(type: QuestionType): List<Question>

    @Query("SELECT COUNT(*) FROM questions")
    suspend fun count(): Int

    @Query("SELECT * FROM questions WHERE status = 'suspect' ORDER BY createdAt DESC")
    suspend fun getSuspect(): List<Question>

    @Query("DELETE FROM questions")
    suspend fun deleteAll()
}
