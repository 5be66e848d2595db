package com.brasania.rescuer.data.model

import kotlinx.serialization.Serializable

/**
 * 草稿快照
 * 记录做题页的手写内容
 */
@Serializable
data class DraftPage(
    val pageKey: String,
    val inkJson: String,          // InkJson 序列化
    val updatedAt: Long = System.currentTimeMillis()
)
