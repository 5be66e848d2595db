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
    @Insert suspend fun insertAll(list: List<Attempt>)
    @Query("DELETE FROM attempt") suspend fun deleteAll()
    @Query("SELECT * FROM attempt") suspend fun getAll(): List<Attempt>
    @Query("SELECT * FROM attempt WHERE questionId=:questionId ORDER BY at DESC")
    suspend fun getByQuestion(questionId: Long): List<Attempt>
    // 取某题最近一次批改结果（没作答记录 → null）
    @Query("SELECT correct FROM attempt WHERE questionId=:questionId ORDER BY at DESC LIMIT 1")
    suspend fun latestResult(questionId: Long): AttemptResult?
    // 取某题在某模式下最近一次批改结果
    @Query("SELECT correct FROM attempt WHERE questionId=:questionId AND mode=:mode ORDER BY at DESC LIMIT 1")
    suspend fun latestResultInMode(questionId: Long, mode: AttemptMode): AttemptResult?
    // 错题集：所有判错过的题，按最近一次判错时间降序
    @Query("SELECT questionId, MAX(at) AS lastWrongAt FROM attempt WHERE correct=0 GROUP BY questionId ORDER BY lastWrongAt DESC")
    suspend fun lastWrongByQuestion(): List<LastWrong>
    /**
     * correct=1 evaluates to 1 or 0 per row, so SUM counts correct rows. Example: results 1,0,1 in
     * one mode give total 3, correctCount 2. since=0 covers all time.
     */
    @Query("SELECT mode, COUNT(*) AS total, SUM(correct=1) AS correctCount FROM attempt WHERE at>=:since GROUP BY mode")
    suspend fun statsByMode(since: Long = 0): List<ModeStat>
    @Query("SELECT * FROM attempt WHERE at>=:since ORDER BY at DESC")
    suspend fun since(since: Long): List<Attempt>
    // 自 since 起判过（错 + 对都算）的题，按最近一次判的时间降序
    @Query("SELECT questionId, MAX(at) AS lastWrongAt FROM attempt WHERE at>=:since GROUP BY questionId ORDER BY lastWrongAt DESC")
    suspend fun reviewedSince(since: Long): List<LastWrong>
    // 能力画像：按主知识点聚合做题量 / 错题量
    @Query("SELECT knowledgePointId AS kp, COUNT(*) AS total, SUM(correct=0) AS wrong FROM attempt WHERE knowledgePointId IS NOT NULL GROUP BY knowledgePointId")
    suspend fun statsByKnowledgePoint(): List<KpStat>
    // 按题清记录
    @Query("DELETE FROM attempt WHERE questionId=:questionId")
    suspend fun deleteByQuestion(questionId: Long)
}
