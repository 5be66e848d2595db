/*
 * Stores handwriting drafts one row per page, keyed by pageKey, with whole-row replacement on save
 * and lookups by key or for all pages.
 */
package com.brasania.rescuer.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.brasania.rescuer.data.model.DraftPage

/** 逐页草稿持久化 DAO。整行 upsert = 改一页重写它、不碰别页 */
@Dao
interface DraftDao {
    @Query("SELECT * FROM draft_page WHERE pageKey=:key LIMIT 1") suspend fun get(key: String): DraftPage?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(page: DraftPage)
    /**
     * Deleting a key that has no row changes nothing.
     */
    @Query("DELETE FROM draft_page WHERE pageKey=:key") suspend fun delete(key: String)
    // 全部页草稿一次拉齐
    @Query("SELECT * FROM draft_page") suspend fun getAll(): List<DraftPage>
    // 只取全部 pageKey，不读草稿内容
    @Query("SELECT pageKey FROM draft_page") suspend fun getAllKeys(): List<String>
    @Query("DELETE FROM draft_page") suspend fun deleteAll()
}
