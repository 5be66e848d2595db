/*
 * Sends one prompt to ask the requested number of times in sequence and collects each parsed
 * answer; the validator decides the status only when every round produced one.
 */
package com.brasania.rescuer.ai

import com.brasania.rescuer.domain.CrossValidator
import com.brasania.rescuer.domain.VerifyStatus

/**
 * 自动多次验证：对同一题目调用 [ask] N 次，解析每次回复的标准答案，交给 [CrossValidator]
 * 裁决。回复无法解析视为该次无效，不计入投票。
 */
class VerificationRunner(
    private val ask: suspend (String) -> String,
    private val validator: CrossValidator = CrossValidator(),
) {
    suspend fun verify(
        prompt: String,
        times: Int = 2,
        extractAnswer: (String) -> String? = { AiJson.parseAnswer(it) },
    ): VerificationResult {
        val answers = mutableListOf<String>()
        repeat(times) {
            // Each call awaits the previous one, and a null extraction drops that round. With
            // times = 0 nothing is asked, and the validator judges an empty list.
            extractAnswer(ask(prompt))?.let { answers.add(it) }
        }
        // 校验不足：有效结果少于 times 份时按可疑处理
        if (answers.size < times) {
            return VerificationResult(VerifyStatus.SUSPECT, answers)
        }
        val status = validator.judge(answers)
        return VerificationResult(status, answers)
    }
}
