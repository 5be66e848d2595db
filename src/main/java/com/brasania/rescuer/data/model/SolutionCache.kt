package com.brasania.rescuer.data.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/** 解题缓存：原题干指纹 + 解题内容。 */
@Serializable
@Entity(tableName = "solution_cache", indices = [Index(value = ["stemKey"], unique = true)])
data class SolutionCache(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val stemKey: String,
    val stem: String,
    val solution: String,
    val createdAt: Long = System.currentTimeMillis()
)
