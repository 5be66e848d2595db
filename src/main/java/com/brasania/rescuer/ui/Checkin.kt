/*
 * Runs the daily check-in call and turns each kind of API result into a tip string for the user.
 */
package com.brasania.rescuer.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.brasania.rescuer.data.ApiResult
import com.brasania.rescuer.data.AuthState
import com.brasania.rescuer.data.CloudApi

/** 每日签到：结果提示写入 checkinTip，成功时刷新积分；已签到时 already=true。 */
suspend fun runCheckin(
    cloudApi: CloudApi,
    checkinTip: MutableState<String?>,
    auth: State<AuthState>,
    pointsTick: MutableIntState,
) {
  // The progress tip is set first, so the UI can show it while the suspend call runs.
  checkinTip.value = "签到中…"
  // Only Ok bumps pointsTick, and it does so in the already-checked-in case too.
  checkinTip.value =
      when (val r = cloudApi.checkin(auth.value.token)) {
        is ApiResult.Ok -> { pointsTick.intValue++; if (r.value.already) "今天已经签过啦" else "签到成功，+${r.value.gained} 积分" }
        is ApiResult.Fail -> r.friendly
        ApiResult.Unauthorized -> "登录过期了，重新登一下"
        ApiResult.QuotaExceeded -> "额度不足"
      }
}
