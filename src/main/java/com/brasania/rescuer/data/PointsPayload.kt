/*
 * Serializable points snapshot: total, check-in flag and reward (default 5), plus PointEntry
 * history.
 */
package com.brasania.rescuer.data

import kotlinx.serialization.Serializable

@Serializable
data class PointsPayload(
    val points: Int = 0,
    val checkedToday: Boolean = false,
    val checkinReward: Int = 5,
    val history: List<PointEntry> = emptyList(),
)
