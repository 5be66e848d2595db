package com.brasania.rescuer.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * 草稿快照
 * 记录做题页的手写内容
 */
@Serializable
@Entity(tableName = "draft_page")
data class DraftPage(
    @PrimaryKey val pageKey: String,
    val inkJson: String,          // InkJson 序列化
    val updatedAt: Long = System.currentTimeMillis()
)
