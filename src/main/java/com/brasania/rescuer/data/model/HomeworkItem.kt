package com.brasania.rescuer.data.model

import kotlinx.serialization.Serializable

/**
 * Represents one question inside a homework set.
 */
@Serializable
data class HomeworkItem(
    val homeworkId: Long,
    val questionId: Long,
    val position: Int = 0,      // order within homework
    val addedAt: Long = System.currentTimeMillis()
)
