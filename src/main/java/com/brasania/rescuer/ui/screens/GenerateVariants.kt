/*
 * Runs variant generation for a question while the reviewing flag is set, then turns the produced
 * count into a user message.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableState
import com.brasania.rescuer.ai.AiClient
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.generation.QuestionGenerator
import com.brasania.rescuer.ui.AiHelpers

// 为当前题目生成同类变式题，失败时按 0 道处理。
suspend fun generateVariants(reviewing: MutableState<Boolean>, repo: Repository,
    aiClient: AiClient, q: Question, actionMsg: MutableState<String?>) {
    reviewing.value = true
    // runCatching turns any thrown error into 0, so a failure and an empty result both reach the
    // retry message.
    val n = runCatching { QuestionGenerator(repo, AiHelpers.textAsk(aiClient)).generateVariant(q, 1) }.getOrDefault(0)
    reviewing.value = false
    actionMsg.value = if (n > 0) "已生成 $n 道同类题，到题库查看" else "生成失败，请重试"
}
