package com.brasania.rescuer.data

import kotlinx.serialization.Serializable

/**
 * Account summary of the current user: usage counters, points,
 * daily check-in state and invite code.
 */
@Serializable
data class MePayload(
    val username: String = "",
    val totalCalls: Int = 0,
    val totalTokens: Long = 0,
    val monthCalls: Int = 0,
    val monthTokens: Long = 0,
    val points: Int? = null,
    val checkedToday: Boolean = false,
    val checkinReward: Int = 5,
    val inviteCode: String = "",
)
