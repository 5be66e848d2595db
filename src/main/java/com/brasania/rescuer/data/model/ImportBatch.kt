/*
 * Room row in import_batch for one typed, named import; also kotlinx-serializable.
 */
package com.brasania.rescuer.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * An id of 0 lets Room assign the key on insert; createdAt is epoch milliseconds taken when the
 * object is built.
 */
@Serializable
@Entity(tableName = "import_batch")
data class ImportBatch(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: String,
    val sourceName: String,
    val count: Int = 0,
    val createdAt: Long = System.currentTimeMillis()
)
