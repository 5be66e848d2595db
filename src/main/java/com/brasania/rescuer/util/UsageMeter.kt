/*
 * Keeps running totals of AI API calls and tokens in a StateFlow, and mirrors every change to a
 * small JSON file in app storage. init supplies the context and loads the saved totals; until it
 * runs, record and reset change memory only. recordFromResponse parses a response body and passes
 * the token counts to record. record builds a new Usage from the current value, publishes it and
 * writes it out. summary formats any Usage for display.
 */
package com.brasania.rescuer.util

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * AI API 调用累计计量。
 *
 * 记录次数与 token 数（有就记，拿不到就只记次数），可随时清零。
 * 只统计「用量」，不折算金额。
 *
 * 持久化到 files/usage.json。
 */
object UsageMeter {

    data class Usage(
        val calls: Int = 0,
        val promptTokens: Long = 0,
        val completionTokens: Long = 0,
    ) {
        val totalTokens: Long get() = promptTokens + completionTokens
    }

    private const val FILE_NAME = "usage.json"
    private var appContext: Context? = null
    /**
     * ignoreUnknownKeys and isLenient let parsing accept bodies that have extra fields or relaxed
     * syntax.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    private val _state = MutableStateFlow(Usage())
    /** 全局累计用量。 */
    val state: StateFlow<Usage> = _state.asStateFlow()

    val value: Usage get() = _state.value

    /** 注入 Context 并从文件载入累计用量；未 init 时 record 只更新内存、不落盘。 */
    fun init(context: Context) {
        appContext = context.applicationContext
        // read returns zeros when the file is missing or cannot be parsed, so a bad file resets
        // the totals instead of failing init.
        _state.value = read(appContext!!)
    }

    /** 清零所有累计并删除持久化文件。 */
    fun reset() {
        _state.value = Usage()
        appContext?.let { runCatching { file(it).delete() } }
    }

    /**
     * 累加一次调用。
     * [promptTokens] 与 [completionTokens] 都是 0 表示"这次调了但没返回 usage"，
     * 也算一次调用只累次数——次数是真实的，token 是尽力的（拿得到就加）。
     */
    fun record(calls: Int = 1, promptTokens: Int = 0, completionTokens: Int = 0) {
        // A call is dropped only when all three arguments are zero or negative; otherwise each
        // value is added as given.
        if (calls <= 0 && promptTokens <= 0 && completionTokens <= 0) return
        val cur = _state.value
        val next = Usage(
            calls = cur.calls + calls,
            promptTokens = cur.promptTokens + promptTokens,
            completionTokens = cur.completionTokens + completionTokens,
        )
        _state.value = next
        appContext?.let { runCatching { write(it, next) } }
    }

    /**
     * 从 OpenAI 兼容 API 的响应 JSON 里尽力取 usage.prompt_tokens/completion_tokens 并累加。
     * 拿不到 usage 时只累次数，不硬塞 0。
     */
    fun recordFromResponse(responseBody: String) {
        // Unparsable text, a non-object body, or a usage field that is absent or not an object all
        // give null, and only one call is counted.
        val usage = runCatching {
            val obj = json.parseToJsonElement(responseBody).jsonObject
            obj["usage"] as? JsonObject
        }.getOrNull()
        if (usage == null) {
            record(calls = 1)
            return
        }
        // 同时兼容 OpenAI 字段 (prompt_tokens/completion_tokens)、Anthropic (input_tokens/output_tokens)
        fun firstInt(vararg keys: String): Int? =
            keys.firstNotNullOfOrNull { k -> usage[k]?.let { it.jsonPrimitive.intOrNull } }
        // Prompt tokens come from prompt_tokens, else from input_tokens; a key whose primitive is
        // not an int is skipped.
        val prompt = firstInt("prompt_tokens", "input_tokens")
        // If no completion field exists, the completion count is total minus prompt, clamped at
        // zero. For example, total_tokens 150 with prompt_tokens 100 gives 50, and total_tokens
        // 150 with no prompt field gives 150.
        val completion = firstInt("completion_tokens", "output_tokens")
            ?: ((firstInt("total_tokens") ?: 0) - (prompt ?: 0)).coerceAtLeast(0)
        record(calls = 1, promptTokens = prompt ?: 0, completionTokens = completion)
    }

    /** 中文摘要。 */
    fun summary(u: Usage = value): String = buildString {
        append("AI 用量：").append(u.calls).append(" 次 · ")
        append(u.totalTokens).append(" tokens")
        // The input/output breakdown appears only once some tokens have been counted.
        if (u.totalTokens > 0) append("（输入 ").append(u.promptTokens).append(" / 输出 ").append(u.completionTokens).append("）")
    }

    // --- 持久化 ---

    private fun file(ctx: Context) = File(ctx.filesDir, FILE_NAME)

    private fun read(ctx: Context): Usage = runCatching {
        val f = file(ctx)
        // return@runCatching exits the lambda with zero usage when nothing has been saved yet.
        if (!f.exists()) return@runCatching Usage()
        val obj = json.parseToJsonElement(f.readText()).jsonObject
        Usage(
            calls = obj["calls"]?.jsonPrimitive?.intOrNull ?: 0,
            promptTokens = obj["promptTokens"]?.jsonPrimitive?.longOrNull ?: 0,
            completionTokens = obj["completionTokens"]?.jsonPrimitive?.longOrNull ?: 0,
        )
    }.getOrDefault(Usage())

    private fun write(ctx: Context, u: Usage) {
        // The JSON is built by hand, so its keys must stay the same as the keys read back in read.
        val text = "{\"calls\":${u.calls},\"promptTokens\":${u.promptTokens},\"completionTokens\":${u.completionTokens}}"
        file(ctx).writeText(text)
    }
}
