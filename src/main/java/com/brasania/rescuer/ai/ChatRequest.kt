/*
 * Serializable request body: model, messages, optional token cap, and a thinking setting that
 * defaults to disabled.
 */
package com.brasania.rescuer.ai

import kotlinx.serialization.Serializable

@Serializable
data class ChatRequest(
    val model: String,
    val messages: List<ChatMessage>,
    val max_tokens: Int? = null,
    val thinking: ThinkingConfig? = ThinkingConfig("disabled")
)
