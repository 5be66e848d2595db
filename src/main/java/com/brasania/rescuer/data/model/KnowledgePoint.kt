package com.brasania.rescuer.data.model

import kotlinx.serialization.Serializable

/**
 * id defaults to 0 when omitted; chapterId and name are always required.
 */
@Serializable
data class KnowledgePoint(
    val id: Long = 0,
    val chapterId: Long,
    val name: String
)
