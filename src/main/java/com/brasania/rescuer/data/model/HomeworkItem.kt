package com.brasania.rescuer.data.model

import androidx.room.Entity
import androidx.room.Index
import kotlinx.serialization.Serializable

/**
 * Represents one question inside a homework set.
 */
@Serializable
@Entity(tableName = "homework_item", primaryKeys = ["homeworkId", "questionId"], indices = [Index("homeworkId"), Index("questionId")])
data class HomeworkItem(
    val homeworkId: Long,
    val questionId: Long,
    val position: Int = 0,      // order within homework
    val addedAt: Long = System.currentTimeMillis()
)
