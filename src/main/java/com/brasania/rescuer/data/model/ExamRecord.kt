/*
 * Stores one exam result as a Room row in table exam_record that can also be serialized; an id of
 * 0 lets Room generate the key on insert.
 */
package com.brasania.rescuer.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * The timestamp defaults to the creation time in milliseconds.
 */
@Serializable
@Entity(tableName = "exam_record")
data class ExamRecord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestamp: Long = System.currentTimeMillis(),
    val title: String,
    val questionCount: Int,
    val score: Int,
    val fullScore: Int,
    val durationMinutes: Int,
    val detail: String = "",
    val draftJson: String = "",
)
