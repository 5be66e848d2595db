/*
 * Deletes one AI paper by its id, then reports the paper's title in a message and bumps a refresh
 * counter.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.brasania.rescuer.data.model.AiPaper
import com.brasania.rescuer.domain.service.AiPaperService

private suspend fun deleteAiPaper(
    service: AiPaperService,
    target: AiPaper,
    message: MutableState<String?>,
    refresh: MutableIntState
) {
    service.deletePaper(target.id)
    message.value = "已删除「${target.title}」"
    // Any change to the counter's value lets observers reload after the deletion.
    refresh.intValue += 1
}
