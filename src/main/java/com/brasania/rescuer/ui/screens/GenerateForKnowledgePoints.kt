/*
 * Runs one AI generation pass for the chosen knowledge points and reflects it in shared Compose
 * state. It raises the generating flag and zeroes progress, generates, refreshes, and offers any
 * new ids for homework. Then it posts a message and clears the flag.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableState
import com.brasania.rescuer.generation.QuestionGenerator
import com.brasania.rescuer.importing.ImportResult

class GenerateForKnowledgePoints(
    private val generator: QuestionGenerator?,
    private val kpIds: List<Long>,
    private val count: Int,
    private val refresh: () -> Int,
    private val generating: MutableState<Boolean>,
    private val genProgress: MutableState<Float>,
    private val askHomework: MutableState<ImportResult?>,
    private val genMessage: MutableState<String?>
) {
    suspend operator fun invoke() {
        generating.value = true; genProgress.value = 0f
        val msg = try {
            // A null generator falls back to an empty list, so the empty-result message shows.
            // Progress is done/total (3 of 4 gives 0.75), or 0 when total is 0.
            val ids = generator?.generateByKnowledgePoints(kpIds, count = count) { done, total ->
                genProgress.value = if (total == 0) 0f else done.toFloat() / total
            } ?: emptyList()
            // Refresh runs before the result check, so the list is reloaded even when nothing was
            // generated.
            refresh()
            if (ids.isNotEmpty()) {
                askHomework.value = ImportResult(ids.size, ids, "AI 生成")
                "已生成 ${ids.size} 道题，可在下方章节里查看"
            } else "未生成题目（可试试换个考点或重试）"
        } catch (e: Exception) { "出题失败：${e.message}" }
        genMessage.value = msg
        // Cleared after the message is set, both after success and after a caught exception.
        generating.value = false
    }
}
