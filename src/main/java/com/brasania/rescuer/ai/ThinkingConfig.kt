/*
 * Serializable thinking setting whose type defaults to "disabled" when omitted.
 */
package com.brasania.rescuer.ai

import kotlinx.serialization.Serializable

@Serializable
data class ThinkingConfig(val type: String = "disabled")
