/*
 * Room DAO for solution_cache: single entries are written with upsert and looked up by stemKey,
 * while getAll, insertAllRaw, deleteAll and count work on the whole table.
 */
package com.brasania.rescuer.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.brasania.rescuer.data.model.SolutionCache

@Dao
interface SolutionCacheDao {
    /**
     * A row that conflicts on a unique key is replaced, so writing an existing key overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(cache: SolutionCache)

    @Query("SELECT * FROM solution_cache WHERE stemKey = :stemKey")
    suspend fun getByKey(stemKey: String): SolutionCache?

    @Query("SELECT * FROM solution_cache")
    suspend fun getAll(): List<SolutionCache>

    /** 原样插入 */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAllRaw(items: List<SolutionCache>)

    @Query("DELETE FROM solution_cache")
    suspend fun deleteAll()

    @Query("SELECT COUNT(*) FROM solution_cache")
    suspend fun count(): Int
}
