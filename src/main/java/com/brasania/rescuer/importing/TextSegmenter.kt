/*
 * Cuts large text into fixed-size character chunks and sends each chunk, after the segmentation
 * prompt, to the injected ask function one at a time. Every reply is parsed into questions, and
 * the results are concatenated in chunk order. Before each request, onProgress gets the 1-based
 * chunk number and the total.
 */
package com.brasania.rescuer.importing

import com.brasania.rescuer.ai.AiJson
import com.brasania.rescuer.ai.ParsedQuestion

/**
 * 大文本 → LLM 切分结构化题目。
 *
 * 把文本按 [chunkSize] 字符切块，逐块喂给 LLM 切分，拼接各块的输出。
 */
class TextSegmenter(
    private val ask: suspend (String) -> String,
    private val onProgress: (Int, Int) -> Unit = { _, _ -> },
) {
    /** 切块 → 逐块 LLM 切分 → 解析 → 合并。 */
    suspend fun segment(text: String, chunkSize: Int = 3000): List<ParsedQuestion> {
        if (text.isBlank()) return emptyList()
        val chunks = chunk(text, chunkSize)
        val all = mutableListOf<ParsedQuestion>()
        chunks.forEachIndexed { i, c ->
            onProgress(i + 1, chunks.size)
            val content = ImportPrompts.textSegmentation() + "\n\n题目文本：\n" + c
            val raw = ask(content)
            val json = AiJson.parseAssistantContent(raw) ?: raw
            all += AiJson.parseQuestions(json)
        }
        return all
    }

    /** 按字符数切块。 */
    private fun chunk(text: String, size: Int): List<String> {
        if (text.length <= size) return listOf(text)
        val parts = mutableListOf<String>()
        var i = 0
        while (i < text.length) {
            // For example, 7000 characters at size 3000 give chunks of 3000, 3000 and 1000.
            parts += text.substring(i, minOf(i + size, text.length))
            i += size
        }
        return parts
    }
}
