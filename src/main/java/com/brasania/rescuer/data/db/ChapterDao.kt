/*
 * Room access to the chapter table, filled in bulk and read back whole, by id or by name.
 */
package com.brasania.rescuer.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.brasania.rescuer.data.model.Chapter

@Dao
interface ChapterDao {
    /**
     * The returned row ids follow the order of the input list, so callers can pair each id with
     * its chapter.
     */
    @Insert suspend fun insertAll(cs: List<Chapter>): List<Long>
    @Query("DELETE FROM chapter") suspend fun deleteAll()
    // 读回已建好的章节（id↔name）
    @Query("SELECT * FROM chapter") suspend fun getAll(): List<Chapter>
    /**
     * Null when no chapter has this id.
     */
    @Query("SELECT * FROM chapter WHERE id=:id") suspend fun getById(id: Long): Chapter?
    @Query("SELECT * FROM chapter WHERE name=:name") suspend fun getByName(name: String): Chapter?
}
