/*
 * Sets the quota notice flag to true for every quota-exhausted event received.
 */
package com.brasania.rescuer.ui

import androidx.compose.runtime.MutableState
import com.brasania.rescuer.ai.AiEvents

internal suspend fun watchQuotaExhausted(showQuotaNotice: MutableState<Boolean>) {
    AiEvents.quotaExhausted.collect { showQuotaNotice.value = true }
}
