package com.brasania.rescuer.ai

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Shared Json instance for the AI package + helpers to extract a
 * top-level JSON object/array from a free-form response.
 *
 * Models often emit JSON inside ```json fences or with a short preamble;
 * this picker covers the loose cases: find the first `{` (or `[`),
 * find the last `}` (or `]`), slice between.
 *
 * [parseQuestions] yields a typed list; [parseAnswer] yields the
 * `answer` field as a plain string.
 *
 * [parseAssistantContent] walks an OpenAI-compatible chat-completions
 * response body and returns `choices[0].message.content` — the bit that
 * [extract] needs as input.
 */
object AiJson {
    val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
        explicitNulls = false
    }

    /** Slice the substring that's most likely the actual JSON payload. */
    fun extract(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        val text = raw.trim()
            .removePrefix("```json").removePrefix("```")
            .trim().removeSuffix("```").trim()
        val start = text.indexOfFirst { it == '{' || it == '[' }
        val end   = text.indexOfLast  { it == '}' || it == ']' }
        // With no opener before a closer, the de-fenced text is returned unchanged so the parser
        // rejects it, not this helper.
        if (start < 0 || end <= start) return text
        return text.substring(start, end + 1)
    }

    /**
     * Walk an OpenAI-compatible chat-completions response body and
     * return the assistant's text content — `choices[0].message.content`.
     * Returns null on any structural mismatch or parse failure.
     *
     * Both `content` shapes are accepted:
     *   - plain string
     *   - array of `{type, text}` parts (multimodal endpoints)
     */
    fun parseAssistantContent(responseJson: String?): String? {
        if (responseJson.isNullOrBlank()) return null
        return try {
            val root = json.parseToJsonElement(responseJson) as? JsonObject ?: return null
            val choices = root["choices"] as? JsonArray ?: return null
            val first = choices.firstOrNull() as? JsonObject ?: return null
            val message = first["message"] as? JsonObject ?: return null
            // JSON null content is a JsonPrimitive, so it takes the first branch and yields null;
            // a missing key falls to else.
            when (val content = message["content"]) {
                is JsonPrimitive -> content.contentOrNull
                is JsonArray -> content.joinToString(
                    separator = "",
                ) { part ->
                    when (part) {
                        is JsonPrimitive -> part.contentOrNull ?: ""
                        is JsonObject -> part["text"]?.jsonPrimitive?.contentOrNull ?: ""
                        else -> ""
                    }
                }
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }

    fun parseQuestions(text: String?): List<ParsedQuestion> {
        if (text.isNullOrBlank()) return emptyList()
        val slice = extract(text)
        // Escaping also doubles valid escapes such as \n, so the unmodified slice is tried when
        // the escaped one fails to parse.
        return tryParse(slice.fixLatexBackslashes())
            ?: tryParse(slice)
            ?: emptyList()
    }

    private fun tryParse(jsonStr: String): List<ParsedQuestion>? {
        return try {
            val root = json.parseToJsonElement(jsonStr)
            val questions = when (root) {
                is JsonArray  -> root
                is JsonObject ->
                    root["questions"]?.jsonArray ?: return emptyList()
                else          -> return emptyList()
            }
            // Undecodable items are dropped one by one, so a single bad question does not discard
            // the rest.
            questions.mapNotNull { el ->
                runCatching { json.decodeFromJsonElement<ParsedQuestion>(el) }.getOrNull()
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Escape lone backslashes that aren't part of `\"`, `\\`, `\/` or
     * `\uXXXX`, so LaTeX like `\frac{1}{2}` inside JSON strings
     * still parses.
     */
    private fun String.fixLatexBackslashes(): String {
        val sb = StringBuilder(length)
        var i = 0
        while (i < length) {
            val c = this[i]
            // A lone backslash at the very end is copied as is.
            if (c == '\\' && i + 1 < length) {
                // \u counts as an escape only with four hex digits after it, so \underline is LaTeX.
                val unicode = this[i + 1] == 'u' && i + 6 <= length && substring(i + 2, i + 6).all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
                when {
                    this[i + 1] in "\"/\\" || unicode -> { sb.append(c).append(this[i + 1]); i += 2 }
                    else                -> { sb.append("\\\\"); i++ }
                }
            } else {
                sb.append(c); i++
            }
        }
        return sb.toString()
    }

    /**
     * Parse `{ "answer": "..." }` and return the inner string. Falls back
     * to `null` if extraction fails.
     */
    fun parseAnswer(text: String?): String? {
        if (text.isNullOrBlank()) return null
        val slice = extract(text)
        return try {
            val root = json.parseToJsonElement(slice.fixLatexBackslashes())
            if (root is JsonObject) {
                // A numeric answer comes back as its text, e.g. 42 gives "42"; an object or array
                // answer throws and returns null.
                root["answer"]?.jsonPrimitive?.contentOrNull
            } else null
        } catch (e: Exception) {
            null
        }
    }
}
