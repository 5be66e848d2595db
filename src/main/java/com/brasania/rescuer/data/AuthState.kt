/*
 * Holds a saved login; a blank or empty token means logged out.
 */
package com.brasania.rescuer.data

data class AuthState(
    val token: String = "",
    val username: String = "",
) {
    val loggedIn: Boolean get() = token.isNotBlank()
}
