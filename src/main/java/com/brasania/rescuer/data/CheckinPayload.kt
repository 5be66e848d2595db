/*
 * Decodes a check-in result; fields absent from the input take their defaults.
 */
package com.brasania.rescuer.data

import kotlinx.serialization.Serializable

@Serializable
data class CheckinPayload(
    val points: Int = 0,
    val gained: Int = 0,
    val already: Boolean = false,
    val message: String = "",
)
