package com.brasania.rescuer.data.model

import kotlinx.serialization.Serializable

/** 章节 */
@Serializable
data class Chapter(
    val id: Long = 0,
    val name: String,
    val sortOrder: Int = 0        // 展示顺序
)
