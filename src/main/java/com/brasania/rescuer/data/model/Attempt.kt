package com.brasania.rescuer.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * 尝试实体（attempt）
 *
 * 表示对应于题目 `questionId` 的一次作答记录。记录包括作答模式与结果。
 *
 * @property mode 作答模式，默认为 PRACTICE。
 */
@Serializable
@Entity(tableName = "attempt")
data class Attempt(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val questionId: Long,
    val mode: AttemptMode = AttemptMode.PRACTICE,
    val result: AttemptResult,
    val timestamp: Long = System.currentTimeMillis()
)
