/*
 * Cache of question-and-answer results keyed by the unique askKey, used for single lookups, a
 * count, a full dump, a bulk restore and a per-stem listing.
 */
package com.brasania.rescuer.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.brasania.rescuer.data.model.AskCache

@Dao
interface AskCacheDao {
    @Query("SELECT * FROM ask_cache WHERE askKey=:askKey LIMIT 1") suspend fun getByKey(askKey: String): AskCache?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(cache: AskCache)
    @Query("SELECT COUNT(*) FROM ask_cache") suspend fun count(): Int
    @Query("SELECT * FROM ask_cache") suspend fun getAll(): List<AskCache>
    /**
     * Uses the default abort strategy. A duplicate askKey in the list, or one already in the
     * table, fails the insert, so deleteAll usually runs first.
     */
    @Insert @JvmSuppressWildcards suspend fun insertAllRaw(items: List<AskCache>)
    @Query("DELETE FROM ask_cache") suspend fun deleteAll()
    /**
     * Every cached answer for one stem, in step order. Matching is exact text equality.
     */
    @Query("SELECT * FROM ask_cache WHERE stem=:stem ORDER BY stepIndex")
    suspend fun getByStem(stem: String): List<AskCache>
}
