package com.brasania.rescuer.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * AI 生成的试卷。
 */
@Serializable
@Entity(tableName = "ai_paper")
data class AiPaper(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val sourceName: String = "",
    val questionCount: Int = 0,
    val difficulty: Int = 3,
    val createdAt: Long = System.currentTimeMillis()
)
