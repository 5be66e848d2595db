package com.brasania.rescuer.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * Homework metadata.
 * A "homework set" is a named collection of questions.
 */
@Serializable
@Entity(tableName = "homework")
data class Homework(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val name: String,           // e.g., "Calculus Practice 5.1"
    val sourceName: String = "",// e.g., "Calculus 10th Edition"
    val questionCount: Int = 0,
    val createdAt: Long = System.currentTimeMillis()
)
