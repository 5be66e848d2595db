/*
 * CRUD for question folders, listed in creation order and looked up by id or by name.
 */
package com.brasania.rescuer.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.brasania.rescuer.data.model.Folder

@Dao
interface FolderDao {
    @Insert suspend fun insert(folder: Folder): Long
    /**
     * Oldest folder first, since createdAt sorts ascending.
     */
    @Query("SELECT * FROM folder ORDER BY createdAt") suspend fun getAll(): List<Folder>
    @Query("SELECT * FROM folder WHERE name=:name") suspend fun getByName(name: String): Folder?
    // 删夹子（不删题）
    @Query("DELETE FROM folder WHERE id=:id") suspend fun deleteById(id: Long)
    /**
     * Nothing here checks that the name is unique, and a missing id updates no rows.
     */
    @Query("UPDATE folder SET name=:name WHERE id=:id") suspend fun rename(id: Long, name: String)
    @Query("DELETE FROM folder") suspend fun deleteAll()
}
