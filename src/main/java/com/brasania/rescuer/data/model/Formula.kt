/*
 * Holds one formula as a Room row in the formula table that can also be serialized.
 */
package com.brasania.rescuer.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * chapterId is a plain column with no Room foreign key, and note defaults to empty.
 */
@Serializable
@Entity(tableName = "formula")
data class Formula(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val chapterId: Long,
    val name: String,
    val contentLatex: String,
    val note: String = ""
)
