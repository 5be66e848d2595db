/*
 * Runs an AI solve for one question, then shows and stores any non-blank answer and calls
 * onChanged; the solving flag is set only during the solve.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableState
import com.brasania.rescuer.ai.AiClient
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.domain.service.SolverService
import com.brasania.rescuer.settings.SettingsHub
import com.brasania.rescuer.ui.AiHelpers

/** 卡片级 AI 求解——求解+验证，非空结果写入 solvedAnswer 并存为题目的 answerLatex。 */
suspend fun solveQuestion(repo: Repository, q: Question, onChanged: () -> Unit,
                          solving: MutableState<Boolean>, aiClient: AiClient,
                          solvedAnswer: MutableState<String?>) {
    solving.value = true
    val res = runCatching {
        // 求解使用设置中的 crossVerify/crossVerifyTimes。
        val h = SettingsHub.value
        val svc = SolverService(repo,
            { s -> AiHelpers.solveAnswer(aiClient, h.crossVerify, h.crossVerifyTimes)(s) ?: "" })
        svc.solve(q.stemLatex) { it }.takeIf { it.isNotBlank() }
    }.getOrNull()
    solving.value = false
    res?.let {
        solvedAnswer.value = it
        repo.questionDao.update(q.copy(answerLatex = it)); onChanged()
    }
}
