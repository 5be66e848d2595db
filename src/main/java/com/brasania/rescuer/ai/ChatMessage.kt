/*
 * Serializable chat message: a role plus an ordered list of content parts.
 */
package com.brasania.rescuer.ai

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(val role: String, val content: List<ContentPart>)
