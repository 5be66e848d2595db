/*
 * Parses lettered answer choices out of a question stem and sets up the coroutine step that marks
 * a question mastered. markMastered calls the service first, then writes the submitted, recorded,
 * message and success states through small setters, and finally reports CORRECT to the caller.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.brasania.rescuer.data.model.AttemptResult
import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.domain.LatexNormalizer
import com.brasania.rescuer.domain.service.PracticeService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun CoroutineScope.markMastered(
    service: PracticeService,
    question: Question,
    repository: Repository,
    onAnswer: (AttemptResult) -> Unit,
    submitted: MutableState<Boolean>,
    recorded: MutableState<Question?>,
    lastResultMsg: MutableState<String?>,
    lastResultOk: MutableState<Boolean>
) {
    launch {
        service.markMastered(question.id)
        setSubmitted(submitted, true)
        // The question is re-read only after the service call finishes, so recorded holds the
        // stored row after marking; if the row is missing, recorded and the message stay
        // unchanged.
        val r = repository.questionDao.getById(question.id)
        if (r != null) {
            setRecorded(recorded, r)
            setLastResultMsg(lastResultMsg, "已标记掌握 ✓ · 90 天后回访")
        }
        // The success flag and the CORRECT callback run even when the re-read returns null.
        setLastResultOk(lastResultOk, true)
        onAnswer(AttemptResult.CORRECT)
    }
}

private fun boolValue(state: MutableState<Boolean?>): Boolean? {
    return state.value
}

private fun setBoolean(state: MutableState<Boolean?>, value: Boolean?) {
    state.value = value
}

private fun setText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setLastResultMsg(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setSubmitted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setLastResultOk(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setRecorded(state: MutableState<Question?>, value: Question?) {
    state.value = value
}

private fun setPair(state: MutableState<Pair<String, String>>, value: Pair<String, String>) {
    state.value = value
}

private fun setInt(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * 把题干里的 "A. xxx B. yyy C. www D. zzz" 解析成选项列表。
 * 容忍 $ 和中英文标点。匹配到的字母 A-D 少于两个就返回空列表。
 */
fun extractOptions(stem: String): List<Pair<String, String>> {
    // Matching runs on the cleaned text, so match ranges and substrings both index into cleaned
    // rather than stem.
    val cleaned = LatexNormalizer.cleanLatex(stem)
    val pattern = Regex("""([A-D])[.、:：]\s*""")
    val matches = pattern.findAll(cleaned).toList()
    if (matches.size < 2) return emptyList()
    val out = mutableListOf<Pair<String, String>>()
    for (i in matches.indices) {
        val letter = matches[i].groupValues[1]
        // Each option runs from the end of its marker to the start of the next marker, or to the
        // end for the last one. For example, "A. 1 B. 2" gives (A,"1") and (B,"2"), and any text
        // before the first marker is dropped.
        val start = matches[i].range.last + 1
        val end = if (i + 1 < matches.size) matches[i + 1].range.first else cleaned.length
        val text = cleaned.substring(start, end)
            .trim()
            .replace("$", "")
        // Blank options are skipped, so the result can hold fewer than two pairs even after the
        // size check.
        if (text.isNotBlank()) out.add(letter to text)
    }
    return out
}
