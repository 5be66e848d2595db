package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableIntState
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

private fun readIntState(
    state: MutableIntState,
): Int = state.intValue

private fun readFlag20(
    state: MutableState<Boolean>,
): Boolean = state.value

private fun writeFlag21(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

internal fun readFlag23(
    state: MutableState<Boolean>,
): Boolean = state.value

internal fun writeFlag24(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readText26(
    state: MutableState<String>,
): String = state.value

internal fun readFlag29(
    state: MutableState<Boolean>,
): Boolean = state.value

internal fun writeFlag30(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

internal fun readFlag32(
    state: MutableState<Boolean>,
): Boolean = state.value

internal fun writeFlag33(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readText35(
    state: MutableState<String>,
): String = state.value

private fun readPair38(
    state: MutableState<Pair<String, String>?>,
): Pair<String, String>? = state.value

internal fun readFlag41(
    state: MutableState<Boolean>,
): Boolean = state.value

internal fun writeFlag42(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

internal fun readFlag44(
    state: MutableState<Boolean>,
): Boolean = state.value

internal fun writeFlag45(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

internal fun readFlag47(
    state: MutableState<Boolean>,
): Boolean = state.value

internal fun writeFlag48(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readText50(
    state: MutableState<String?>,
): String? = state.value

private fun readFlag53(
    state: MutableState<Boolean>,
): Boolean = state.value

private fun writeFlag54(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readFlag56(
    state: MutableState<Boolean>,
): Boolean = state.value

internal fun writeFlag57(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readFlag59(
    state: MutableState<Boolean>,
): Boolean = state.value

internal fun writeFlag60(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

internal fun readFlag63(
    state: MutableState<Boolean>,
): Boolean = state.value

private fun writeFlag64(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readFlag66(
    state: MutableState<Boolean>,
): Boolean = state.value

private fun writeFlag67(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readFlag69(
    state: MutableState<Boolean>,
): Boolean = state.value

private fun writeFlag70(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readFlag72(
    state: MutableState<Boolean>,
): Boolean = state.value

private fun writeFlag73(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readFlag75(
    state: MutableState<Boolean>,
): Boolean = state.value

private fun writeFlag76(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readFlag78(
    state: MutableState<Boolean>,
): Boolean = state.value

private fun writeFlag79(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readQuestion(
    state: MutableState<Question?>,
): Question? = state.value

private fun readText86(
    state: MutableState<String?>,
): String? = state.value

private fun readFlag89(
    state: MutableState<Boolean>,
): Boolean = state.value

private fun writeFlag90(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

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
    // Everything runs inside the launched coroutine. When `submit` returns, none of the state
    // below has changed yet.
    scope.launch {
        // Read before submitting so that `from` is the stage the question had when answered;
        // `displayQuestion` is replaced with the refreshed copy a few lines down. Falls back to
        // `q` when nothing is shown yet.
        val question = readQuestion(displayQuestion) ?: q
        if (isReviewSession) {
            practiceService.submitReview(q.id, result)
        } else {
            practiceService.submitResult(q.id, result)
        }
        // Set only after the review or practice call has returned, not before the submission.
        submitted.value = true
        // If the question is no longer found, the shown question and result message keep their old
        // values. `lastCorrect` and `onAnswered` below still run either way.
        repository.questionDao.getById(q.id)?.let { refreshed ->
            displayQuestion.value = refreshed
            // Only review sessions describe a stage change. Practice results get a fixed message
            // chosen by whether the answer was correct.
            lastResultMsg.value = if (isReviewSession) scheduler.describeAdvance(
                from = question.reviewStage,
                correct = result == AttemptResult.CORRECT,
            ) else when (result) {
                AttemptResult.CORRECT -> "练习记录 ✓（复习时才推进进度）"
                else -> "已记入今日待刷 · 练习不改进度"
            }
        }
        lastCorrect.value = result == AttemptResult.CORRECT
        // Called after the shown state is updated, and before any variant generation starts.
        onAnswered(result)
        if (generateVariantAfterCorrect && result == AttemptResult.CORRECT) {
            // Without an AI client the coroutine just ends here. This is the last step, so nothing
            // else is skipped.
            val ai = aiClient ?: return@launch
            // Generation failures, including cancellation, are swallowed and the result is
            // ignored, so a failed variant never affects the answer already recorded and reported.
            runCatching {
                QuestionGenerator(
                    repo = repository,
                    ask = AiHelpers.textAsk(ai),
                ).generateVariant(question = q, count = 1)
            }
        }
    }
}
