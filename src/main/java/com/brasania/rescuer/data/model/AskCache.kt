package com.brasania.rescuer.data.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * 提问缓存实体。
 *
 * @property askKey 提问的缓存键。
 * @property createdAt 创建时间戳（毫秒），默认为当前时间。
 */
@Serializable
@Entity(tableName = "ask_cache", indices = [Index(value = ["askKey"], unique = true)])
data class AskCache(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val askKey: String,
    val stem: String,
    val focus: String = "",
    val question: String = "",
    val answer: String,
    val stepIndex: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
)
