/*
 * Records import batches: insert one, list them all, or clear the table.
 */
package com.brasania.rescuer.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.brasania.rescuer.data.model.ImportBatch

@Dao
interface ImportBatchDao {
    /**
     * Returns the row id Room assigns to the new batch.
     */
    @Insert suspend fun insert(b: ImportBatch): Long
    /**
     * Newest batch first by its createdAt time.
     */
    @Query("SELECT * FROM import_batch ORDER BY createdAt DESC") suspend fun getAll(): List<ImportBatch>
    /**
     * Clears every batch row, and only this table is touched.
     */
    @Query("DELETE FROM import_batch") suspend fun deleteAll()
}
