package com.brasania.rescuer.importing

import com.brasania.rescuer.ai.ParsedQuestion

/**
 * CSV → 题目。首行若是表头（列名为 stem/answer/solution/standard/hint1/hint2/type/difficulty/
 * chapter/knowledgePoint 或对应中文），按列名取值；否则按这个顺序取列。字段可用双引号包裹（内含逗号、
 * 换行，"" 表示一个引号）。
 */
object CsvParser {
    private val FIELDS = listOf("stem", "answer", "solution", "standard", "hint1", "hint2", "type", "difficulty", "chapter", "knowledgepoint")
    private val ZH = mapOf("题干" to "stem", "题目" to "stem", "答案" to "answer", "解析" to "solution", "标准解答" to "standard",
        "提示1" to "hint1", "提示2" to "hint2", "题型" to "type", "难度" to "difficulty", "章节" to "chapter", "知识点" to "knowledgepoint")

    fun parse(text: String): List<ParsedQuestion> {
        val rows = rows(text.removePrefix("\uFEFF")).filter { r -> r.any { it.isNotBlank() } }
        if (rows.isEmpty()) return emptyList()
        val head = rows.first().map { h -> h.trim().lowercase().let { ZH[it] ?: it } }
        val hasHeader = head.any { it in FIELDS }
        val cols = if (hasHeader) head else FIELDS
        return (if (hasHeader) rows.drop(1) else rows).map { r ->
            fun col(name: String) = cols.indexOf(name).let { if (it < 0) "" else r.getOrNull(it)?.trim().orEmpty() }
            ParsedQuestion(
                stem = col("stem"), answer = col("answer"), solution = col("solution"), standard = col("standard"),
                hint1 = col("hint1"), hint2 = col("hint2"), type = col("type").ifBlank { "calc" },
                difficulty = col("difficulty").toIntOrNull() ?: 3, chapter = col("chapter"), knowledgePoint = col("knowledgepoint"),
            )
        }
    }

    private fun rows(text: String): List<List<String>> {
        val rows = ArrayList<List<String>>()
        var row = ArrayList<String>()
        val cell = StringBuilder()
        var quoted = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                quoted && c == '"' && text.getOrNull(i + 1) == '"' -> { cell.append('"'); i++ }
                c == '"' -> quoted = !quoted
                quoted -> cell.append(c)
                c == ',' -> { row += cell.toString(); cell.clear() }
                c == '\n' || c == '\r' -> {
                    if (c == '\r' && text.getOrNull(i + 1) == '\n') i++
                    row += cell.toString(); cell.clear(); rows += row; row = ArrayList()
                }
                else -> cell.append(c)
            }
            i++
        }
        if (cell.isNotEmpty() || row.isNotEmpty()) { row += cell.toString(); rows += row }
        return rows
    }
}
