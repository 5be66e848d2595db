/*
 * Fills the points display from the cloud. A logged-out user gets a cleared balance and an
 * unchecked flag. A logged-in user gets balance, check-in flag and reward from one me() call.
 */
package com.brasania.rescuer.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.brasania.rescuer.data.ApiResult
import com.brasania.rescuer.data.AuthState
import com.brasania.rescuer.data.CloudApi
import com.brasania.rescuer.data.MePayload

/** 拉取签到和积分状态并回填积分展示。 */
internal suspend fun loadPointsStatus(
    cloudApi: CloudApi,
    auth: State<AuthState>,
    pointsBalance: MutableState<Int?>,
    checkedToday: MutableState<Boolean>,
    checkinReward: MutableIntState,
) {
    if (!auth.value.loggedIn) {
        pointsBalance.value = null
        checkedToday.value = false
        return
    }
    (cloudApi.me(auth.value.token) as? ApiResult.Ok<MePayload>)?.let {
        // Reached only on an Ok result. Any other result leaves all three values as they were, so
        // the last shown points stay.
        pointsBalance.value = it.value.points
        checkedToday.value = it.value.checkedToday
        checkinReward.intValue = it.value.checkinReward
    }
}
