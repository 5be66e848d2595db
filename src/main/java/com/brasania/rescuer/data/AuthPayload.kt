/*
 * Serializable token, username and points; missing fields decode as empty strings and zero.
 */
package com.brasania.rescuer.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthPayload(val token: String = "", val username: String = "", val points: Int = 0)
