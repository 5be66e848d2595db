package com.brasania.rescuer.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/** 章节 */
@Serializable
@Entity(tableName = "chapter")
data class Chapter(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val sortOrder: Int = 0        // 展示顺序
)
