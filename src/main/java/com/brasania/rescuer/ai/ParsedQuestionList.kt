/*
 * Wraps questions for serialization; an absent questions field decodes to an empty list.
 */
package com.brasania.rescuer.ai

import kotlinx.serialization.Serializable

@Serializable
data class ParsedQuestionList(
    val questions: List<ParsedQuestion> = emptyList()
)
