/*
 * Queries over the attempt log, where each row is one graded try at a question with a mode, a
 * result and a timestamp. Besides insert and delete, it supplies the latest result per question,
 * ranked lists of questions by their most recent wrong or reviewed time, and per-mode and
 * per-knowledge-point tallies. Results are compared as the stored text 'WRONG' and 'CORRECT', so
 * these queries rely on AttemptResult being persisted under those names.
 */
package com.brasania.rescuer.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.brasania.rescuer.data.model.Attempt
import com.brasania.rescuer.data.model.AttemptMode
import com.brasania.rescuer.data.model.AttemptResult

@Dao
interface AttemptDao {
    @Insert suspend fun insert(a: Attempt): Long
    /**
     * Inserts the whole list together, and the first failing row aborts all of it.
     */
    @Insert suspend fun insertAll(list: List<Attempt>)
    @Query("DELETE FROM attempt") suspend fun deleteAll()
    @Query("SELECT * FROM attempt") suspend fun getAll(): List<Attempt>
    @Query("SELECT * FROM attempt WHERE questionId=:questionId ORDER BY timestamp DESC")
    suspend fun getByQuestion(questionId: Long): List<Attempt>
    // 取某题最近一次批改结果（没作答记录 → null）
    @Query("SELECT result FROM attempt WHERE questionId=:questionId ORDER BY timestamp DESC LIMIT 1")
    suspend fun latestResult(questionId: Long): AttemptResult?
    // 取某题在某模式下最近一次批改结果
    @Query("SELECT result FROM attempt WHERE questionId=:questionId AND mode=:mode ORDER BY timestamp DESC LIMIT 1")
    suspend fun latestResultInMode(questionId: Long, mode: AttemptMode): AttemptResult?
    // 错题集：所有判错过的题，按最近一次判错时间降序
    @Query("SELECT questionId, MAX(timestamp) AS lastWrongAt FROM attempt WHERE result='WRONG' GROUP BY questionId ORDER BY lastWrongAt DESC")
    suspend fun lastWrongByQuestion(): List<LastWrong>
    /**
     * result='CORRECT' evaluates to 1 or 0 per row, so SUM counts correct rows. Example: results
     * CORRECT, WRONG, CORRECT in one mode give total 3, correct 2. since=0 covers all time.
     */
    @Query("SELECT mode, COUNT(*) AS total, SUM(result='CORRECT') AS correct FROM attempt WHERE timestamp>=:since GROUP BY mode")
    suspend fun statsByMode(since: Long = 0): List<ModeStat>
    /**
     * Every attempt at or after the given time, newest first.
     */
    @Query("SELECT * FROM attempt WHERE timestamp>=:since ORDER BY timestamp DESC")
    suspend fun since(since: Long): List<Attempt>
    // 自 since 起判过（错 + 对都算）的题，按最近一次判的时间降序
    @Query("SELECT questionId, MAX(timestamp) AS lastWrongAt FROM attempt WHERE timestamp>=:since GROUP BY questionId ORDER BY lastWrongAt DESC")
    suspend fun reviewedSince(since: Long): List<LastWrong>
    // 能力画像：按题目的主知识点聚合做题量 / 错题量
    @Query("SELECT q.knowledgePointId AS kp, COUNT(*) AS total, SUM(a.result='WRONG') AS wrong FROM attempt a INNER JOIN question q ON q.id = a.questionId WHERE q.knowledgePointId IS NOT NULL GROUP BY q.knowledgePointId")
    suspend fun statsByKnowledgePoint(): List<KpStat>
    // 按题清记录
    @Query("DELETE FROM attempt WHERE questionId=:questionId")
    suspend fun deleteByQuestion(questionId: Long)
}
