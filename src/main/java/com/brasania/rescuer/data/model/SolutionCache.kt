package com.brasania.rescuer.data.model

import kotlinx.serialization.Serializable

/** 解题缓存：原题干指纹 + 解题内容。 */
@Serializable
data class SolutionCache(
    val id: Long = 0,
    val stemKey: String,
    val stem: String,
    val solution: String,
    val createdAt: Long = System.currentTimeMillis()
)
