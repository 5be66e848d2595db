/*
 * Stores mock-exam records and lists them newest first by timestamp, with removal by id, by entity
 * or all at once.
 */
package com.brasania.rescuer.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.brasania.rescuer.data.model.ExamRecord

@Dao
interface ExamRecordDao {
    @Insert suspend fun insert(r: ExamRecord): Long
    @Insert suspend fun insertAll(rs: List<ExamRecord>)
    @Query("SELECT * FROM exam_record ORDER BY timestamp DESC") suspend fun getAll(): List<ExamRecord>
    @Query("DELETE FROM exam_record WHERE id=:id") suspend fun deleteById(id: Long)
    /**
     * Room matches the entity by its primary key, so only the id of the passed record matters.
     */
    @Delete suspend fun delete(r: ExamRecord)
    @Query("DELETE FROM exam_record") suspend fun deleteAll()
}
