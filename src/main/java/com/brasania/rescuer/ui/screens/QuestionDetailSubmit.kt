/*
 * Submits an answer on the question detail screen. In one coroutine it records the attempt through
 * the practice service, reloads the question from the repository into the shown state, and sets
 * the result message and correctness flag. It then notifies the caller and may ask the AI client
 * for one variant question. The reload comes after recording, so it reads the question as stored
 * after this attempt.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableState
import com.brasania.rescuer.ai.AiClient
import com.brasania.rescuer.data.model.AttemptResult
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.domain.ReviewScheduler
import com.brasania.rescuer.domain.service.PracticeService
import com.brasania.rescuer.generation.QuestionGenerator
import com.brasania.rescuer.ui.AiHelpers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readQuestion(
    state: MutableState<Question?>,
): Question? = state.value

// Records the attempt, refreshes the shown question and result message,
// and optionally generates a variant after a correct answer.
internal fun submit(
    scope: CoroutineScope,
    q: Question,
    isReviewSession: Boolean,
    practiceService: PracticeService,
    repository: Repository,
    scheduler: ReviewScheduler,
    onAnswered: (AttemptResult) -> Unit,
    generateVariantAfterCorrect: Boolean,
    aiClient: AiClient?,
    displayQuestion: MutableState<Question?>,
    submitted: MutableState<Boolean>,
    lastResultMsg: MutableState<String>,
    lastCorrect: MutableState<Boolean>,
    result: AttemptResult,
) {
    scope.launch {
        // The question is read before submitting, so its reviewStage is the stage before this
        // attempt; describeAdvance receives it as from.
        val question = readQuestion(displayQuestion) ?: q
        if (isReviewSession) {
            practiceService.submitReview(q.id, result)
        } else {
            practiceService.submitResult(q.id, result)
        }
        submitted.value = true
        // If getById returns null, the shown question and message stay unchanged, but submitted,
        // lastCorrect and onAnswered still update.
        repository.questionDao.getById(q.id)?.let { refreshed ->
            displayQuestion.value = refreshed
            // Only review sessions describe a stage advance; practice results get one of two fixed
            // messages.
            lastResultMsg.value = if (isReviewSession) scheduler.describeAdvance(
                from = question.reviewStage,
                correct = result == AttemptResult.CORRECT,
            ) else when (result) {
                AttemptResult.CORRECT -> "练习记录 ✓（复习时才推进进度）"
                else -> "已记入今日待刷 · 练习不改进度"
            }
        }
        lastCorrect.value = result == AttemptResult.CORRECT
        onAnswered(result)
        if (generateVariantAfterCorrect && result == AttemptResult.CORRECT) {
            // Without an AI client, no variant is generated and the coroutine ends here.
            val ai = aiClient ?: return@launch
            // runCatching keeps a failed variant generation from escaping the coroutine; its
            // result is discarded.
            runCatching {
                QuestionGenerator(
                    repo = repository,
                    ask = AiHelpers.textAsk(ai),
                ).generateVariant(question = q, count = 1)
            }
        }
    }
}
