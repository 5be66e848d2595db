/*
 * Serializable question record where every property has a default, so input missing a field still
 * decodes, with type calc and difficulty 3.
 */
package com.brasania.rescuer.ai

import kotlinx.serialization.Serializable

@Serializable
data class ParsedQuestion(
    val stem: String = "",
    val answer: String = "",
    val solution: String = "",
    val standard: String = "",
    val hint1: String = "",
    val hint2: String = "",
    val type: String = "calc",
    val difficulty: Int = 3,
    val chapter: String = "",
    val knowledgePoint: String = ""
)
