/*
 * Maps a ParsedQuestion to an AiPaperQuestion with zeroed leading fields, a clamped difficulty,
 * and a type parsed from a free-text label.
 */
package com.brasania.rescuer.data.model

import com.brasania.rescuer.ai.ParsedQuestion

/** ParsedQuestion → AiPaperQuestion。空答案标 suspect。 */
fun ParsedQuestion.toAiPaperQuestion(): AiPaperQuestion {
    // Blank also covers whitespace-only answers, which are marked suspect too.
    val status = if (answer.isBlank()) "suspect" else "confirmed"
    // Difficulty is clamped to 1..5, so 7 becomes 5 and 0 becomes 1.
    return AiPaperQuestion(
        0L,
        0L,
        0,
        stem,
        stem,
        answer,
        solution,
        hint1,
        hint2,
        questionType = parseAiType(type),
        difficulty = difficulty.coerceIn(1, 5),
        verifyStatus = status
    )
}

/**
 * The label is trimmed and lowercased first, so " Choice " maps to CHOICE; any unrecognized label
 * falls back to CALC.
 */
private fun parseAiType(t: String): QuestionType = when (t.trim().lowercase()) {
    "choice", "选择", "选择题" -> QuestionType.CHOICE
    "填空", "填空题", "blank", "fill" -> QuestionType.BLANK
    "证明", "证明题", "proof" -> QuestionType.PROOF
    else -> QuestionType.CALC
}
