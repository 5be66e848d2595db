/*
 * Knowledge points, each tied to a chapter by chapterId, loaded in bulk and read by chapter, by id
 * or all together.
 */
package com.brasania.rescuer.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.brasania.rescuer.data.model.KnowledgePoint

@Dao
interface KnowledgePointDao {
    /**
     * The returned ids follow the order of the input list.
     */
    @Insert suspend fun insertAll(kps: List<KnowledgePoint>): List<Long>
    @Query("DELETE FROM knowledge_point") suspend fun deleteAll()
    // 某章下的知识点清单
    @Query("SELECT * FROM knowledge_point WHERE chapterId=:chapterId") suspend fun getByChapter(chapterId: Long): List<KnowledgePoint>
    /**
     * Null when no knowledge point has this id.
     */
    @Query("SELECT * FROM knowledge_point WHERE id=:id") suspend fun getById(id: Long): KnowledgePoint?
    // 读回全表
    @Query("SELECT * FROM knowledge_point") suspend fun getAll(): List<KnowledgePoint>
}
