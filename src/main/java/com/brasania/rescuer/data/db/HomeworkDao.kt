/*
 * Manual homework sets linked to questions through homework_item rows that carry a position.
 * questionCount on the homework row is stored, not computed, so it only changes when refreshCount
 * runs. It should be called after items are added or removed. Deleting a homework is split into
 * deleteItemsOf and delete, and restoring a backup uses the raw inserts after deleteAll and
 * deleteAllItems.
 */
package com.brasania.rescuer.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.brasania.rescuer.data.model.Homework
import com.brasania.rescuer.data.model.HomeworkItem
import com.brasania.rescuer.data.model.Question

// 手工作业：作业 × 题 多对多，一题可同进多本作业。
@Dao
interface HomeworkDao {
    /**
     * Returns the new row id, which callers use as homeworkId for the items.
     */
    @Insert suspend fun insert(h: Homework): Long
    // 恢复备份专用：保留导出时的原 id
    @Insert @JvmSuppressWildcards suspend fun insertRaw(h: Homework): Long
    @Query("UPDATE homework SET name=:name WHERE id=:id") suspend fun rename(id: Long, name: String)
    /**
     * Recounts the item rows for this homework and writes that number back. A homework with no
     * items gets 0.
     */
    @Query("UPDATE homework SET questionCount=(SELECT COUNT(*) FROM homework_item WHERE homeworkId=:id) WHERE id=:id")
    suspend fun refreshCount(id: Long)
    // 按名字正序排
    @Query("SELECT * FROM homework ORDER BY name") suspend fun getAll(): List<Homework>
    @Query("SELECT * FROM homework WHERE id=:id") suspend fun getById(id: Long): Homework?
    // 批量加题
    @Insert suspend fun insertItems(items: List<HomeworkItem>)
    // 恢复备份专用：直入关联行
    @Insert @JvmSuppressWildcards suspend fun insertItemsRaw(items: List<HomeworkItem>)
    /**
     * Only the listed questions leave this homework. An empty list removes nothing, and
     * questionCount stays stale until refreshCount runs.
     */
    @Query("DELETE FROM homework_item WHERE homeworkId=:homeworkId AND questionId IN (:questionIds)")
    suspend fun removeItems(homeworkId: Long, questionIds: List<Long>)
    // 按题清它在所有作业里的关联（不删题本身）
    @Query("DELETE FROM homework_item WHERE questionId IN (:questionIds)")
    suspend fun removeItemsByQuestion(questionIds: List<Long>)
    // 本作业里已有的题数
    @Query("SELECT COUNT(*) FROM homework_item WHERE homeworkId=:homeworkId")
    suspend fun countItems(homeworkId: Long): Int
    // 本作业里已有的题 id
    @Query("SELECT questionId FROM homework_item WHERE homeworkId=:homeworkId")
    suspend fun getQuestionIds(homeworkId: Long): List<Long>
    // 这批题各自挂在哪些作业里
    @Query("SELECT DISTINCT homeworkId FROM homework_item WHERE questionId IN (:questionIds)")
    suspend fun getHomeworkIdsOf(questionIds: List<Long>): List<Long>
    // 某作业里的题（按 position 排）
    @Query("SELECT q.* FROM question q INNER JOIN homework_item i ON q.id=i.questionId WHERE i.homeworkId=:homeworkId ORDER BY i.position")
    suspend fun getQuestions(homeworkId: Long): List<Question>
    // 清某作业的全部关联（不删题）
    @Query("DELETE FROM homework_item WHERE homeworkId=:homeworkId") suspend fun deleteItemsOf(homeworkId: Long)
    // 删作业本行
    @Query("DELETE FROM homework WHERE id=:id") suspend fun delete(id: Long)
    // 清空全部作业 / 作业×题 关联
    @Query("DELETE FROM homework") suspend fun deleteAll()
    /**
     * Clears every link at once, and homework rows stay with their old counts.
     */
    @Query("DELETE FROM homework_item") suspend fun deleteAllItems()
    /**
     * Full dump of link rows, used together with insertItemsRaw.
     */
    @Query("SELECT * FROM homework_item") suspend fun getAllItems(): List<HomeworkItem>
}
