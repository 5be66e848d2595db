/*
 * Outcome of an API call: a value, a user-facing failure message, unauthorized, or quota exceeded.
 */
package com.brasania.rescuer.data

sealed class ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>()
    data class Fail(val friendly: String) : ApiResult<Nothing>()   // 已是用户友好文案
    object Unauthorized : ApiResult<Nothing>()
    object QuotaExceeded : ApiResult<Nothing>()
}
