/*
 * Serializable data for one exam question: stem, answer, solution and score, each defaulting to
 * empty or zero.
 */
package com.brasania.rescuer.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ExamQuestionDetail(
    val stem: String = "",
    val answer: String = "",
    val solution: String = "",
    val score: Int = 0,
)
