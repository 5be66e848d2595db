/*
 * Sends all images to the injected ask function in one call and parses the reply into questions.
 * An empty list returns empty without calling ask.
 */
package com.brasania.rescuer.importing

import com.brasania.rescuer.ai.AiJson
import com.brasania.rescuer.ai.ParsedQuestion

/**
 * 图片识别：把图片交给注入的 [ask]，解析返回内容为结构化题目。
 */
class VisionRecognizer(
    private val ask: suspend (List<ByteArray>) -> String,
) {
    suspend fun recognize(images: List<ByteArray>): List<ParsedQuestion> {
        if (images.isEmpty()) return emptyList()
        val raw = ask(images)
        val json = AiJson.parseAssistantContent(raw) ?: raw
        return AiJson.parseQuestions(json)
    }
}
