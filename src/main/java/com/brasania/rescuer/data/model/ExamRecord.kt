package com.brasania.rescuer.data.model

import kotlinx.serialization.Serializable

/**
 * Missing timestamp becomes decode time; missing title, counts or scores fail decoding.
 */
@Serializable
data class ExamRecord(
    val id: Long = 0,
    val timestamp: Long = System.currentTimeMillis(),
    val title: String,
    val questionCount: Int,
    val score: Int,
    val fullScore: Int,
    val durationMinutes: Int,
    val detail: String = "",
    val draftJson: String = "",
)
