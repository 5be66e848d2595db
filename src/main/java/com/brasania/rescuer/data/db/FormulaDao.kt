/*
 * Formula table access: bulk load, full read, per-chapter listing in id order, and a substring
 * search over three text columns.
 */
package com.brasania.rescuer.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.brasania.rescuer.data.model.Formula

@Dao
interface FormulaDao {
    @Insert suspend fun insertAll(fs: List<Formula>): List<Long>
    @Query("DELETE FROM formula") suspend fun deleteAll()
    @Query("SELECT * FROM formula") suspend fun getAll(): List<Formula>
    @Query("SELECT * FROM formula WHERE chapterId=:chapterId ORDER BY id ASC")
    suspend fun getByChapter(chapterId: Long): List<Formula>
    /**
     * kw is wrapped in % on both sides, so an empty kw matches every row with a non-null column.
     * Any % or _ typed by the user also act as wildcards. A NULL column never matches its own
     * clause.
     */
    @Query("SELECT * FROM formula WHERE name LIKE '%' || :kw || '%' OR contentLatex LIKE '%' || :kw || '%' OR note LIKE '%' || :kw || '%'")
    suspend fun search(kw: String): List<Formula>
}
