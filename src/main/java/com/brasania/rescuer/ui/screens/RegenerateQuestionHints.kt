/*
 * Asks the AI for fresh hints to one question, cleans them, and writes them to UI state and the
 * stored row; the regenerating flag covers only the AI call.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableState
import com.brasania.rescuer.ai.AiClient
import com.brasania.rescuer.ai.AiJson
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.domain.LatexNormalizer
import com.brasania.rescuer.importing.ImportPrompts
import com.brasania.rescuer.ui.AiHelpers

/** Regenerate this question's hint1/hint2 from AI, save to DB and show in UI. */
internal suspend fun regenerateQuestionHints(
    repo: Repository,
    question: Question,
    onChanged: () -> Unit,
    regeneratingHints: MutableState<Boolean>,
    aiClient: AiClient,
    regeneratedHints: MutableState<Pair<String, String>?>,
    actionMsg: MutableState<String>
) {
    regeneratingHints.value = true
    // Any exception from the AI call is swallowed here, leaving raw null.
    val raw = runCatching {
        AiHelpers.textAsk(aiClient)(ImportPrompts.regenerateHints(question.stemLatex, question.solutionLatex))
    }.getOrNull()
    regeneratingHints.value = false
    val parsed = AiJson.parseQuestions(raw).firstOrNull()
    // One non-blank hint is enough to proceed.
    if (parsed == null || (parsed.hint1.isBlank() && parsed.hint2.isBlank())) {
        actionMsg.value = "生成失败，请重试"
        return
    }
    val h1 = LatexNormalizer.cleanLatex(parsed.hint1)
    val h2 = LatexNormalizer.cleanLatex(parsed.hint2)
    regeneratedHints.value = h1 to h2
    // Re-reads the row so only hints change; a missing row still leaves the new hints shown.
    repo.questionDao.getById(question.id)?.let { repo.questionDao.update(it.copy(hint1 = h1, hint2 = h2)) }
    onChanged()
    actionMsg.value = "已重新生成提示"
}
