/*
 * Clears every AI mock paper through the service, then sets a confirmation message and bumps a
 * counter that observers can watch to reload.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.brasania.rescuer.domain.service.AiPaperService

private suspend fun clearAllAiPapers(service: AiPaperService, message: MutableState<String?>, refresh: MutableIntState) {
    service.deleteAll()
    message.value = "已清空全部 AI 模拟卷"
    // Reached only after deleteAll returns, so a thrown failure leaves both states unchanged.
    refresh.intValue += 1
}
