/*
 * Serializable record of one points change; each field has a default.
 */
package com.brasania.rescuer.data

import kotlinx.serialization.Serializable

@Serializable
data class PointEntry(
    val delta: Int = 0,
    val reason: String = "",
    val ts: Long = 0L,
    val ref: String? = null,
) {
    /**
     * Known reason codes map to Chinese text; unknown reasons show unchanged.
     */
    val label: String
        get() = when (reason) {
            "invite" -> "邀请奖励"
            "signup" -> "注册赠送"
            "checkin" -> "每日签到"
            "consume" -> "AI 消耗"
            else -> reason
        }
}
