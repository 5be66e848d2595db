package com.brasania.rescuer.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding requires chapterId, name and contentLatex; id and note may be omitted.
 */
@Serializable
data class Formula(
    val id: Long = 0,
    val chapterId: Long,
    val name: String,
    val contentLatex: String,
    val note: String = ""
)
