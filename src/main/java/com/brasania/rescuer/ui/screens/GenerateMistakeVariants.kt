/*
 * Asks the generator for variants of the top mistakes and updates the shared progress, homework
 * and message state around that call. It follows the same flag, progress, refresh and message
 * order as the knowledge-point generator.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableState
import com.brasania.rescuer.generation.QuestionGenerator
import com.brasania.rescuer.importing.ImportResult

class GenerateMistakeVariants(
    private val generator: QuestionGenerator?,
    private val cnt: Int,
    private val refresh: () -> Int,
    private val generating: MutableState<Boolean>,
    private val genProgress: MutableState<Float>,
    private val askHomework: MutableState<ImportResult?>,
    private val genMessage: MutableState<String?>
) {
    suspend operator fun invoke() {
        generating.value = true; genProgress.value = 0f
        val msg = try {
            // A null generator yields an empty list, which ends in the empty-mistake-book message
            // rather than an error.
            val ids = generator?.generateVariantsFromTopMistakes(count = cnt) { done, total ->
                genProgress.value = if (total == 0) 0f else done.toFloat() / total
            } ?: emptyList()
            // The Int returned by refresh is ignored.
            refresh()
            if (ids.isNotEmpty()) {
                askHomework.value = ImportResult(ids.size, ids, "AI 生成")
                "已照错题出 ${ids.size} 道变式"
            } else "错题本还是空的 —— 先去刷几道题吧"
        } catch (e: Exception) { "出题失败：${e.message}" }
        genMessage.value = msg
        generating.value = false
    }
}
