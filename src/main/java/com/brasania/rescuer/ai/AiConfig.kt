/*
 * Holds serializable AI provider settings: endpoint, model, API key, vision support and an enabled
 * flag, each with a default.
 */
package com.brasania.rescuer.ai

import kotlinx.serialization.Serializable

@Serializable
data class AiConfig(
    val providerId: String = "deepseek",
    val baseUrl: String = "https://api.deepseek.com",
    val model: String = "deepseek-flash",
    val apiKey: String = "",
    val supportsVision: Boolean = true,
    val enabled: Boolean = true,
) {
    /**
     * Checked on every read, so a whitespace-only key counts as missing.
     */
    val hasKey: Boolean get() = apiKey.isNotBlank()
}
