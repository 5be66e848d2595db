package com.brasania.rescuer.ai

import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.domain.AnswerExtractor
import com.brasania.rescuer.domain.LatexNormalizer
import com.brasania.rescuer.domain.SolutionSteps
import com.brasania.rescuer.importing.ImportPrompts
import com.brasania.rescuer.util.UsageMeter
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.encodeToString
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The one client for an OpenAI-compatible chat API: the user's own provider and key, or the hosted
 * proxy with the cloud login token as the key.
 */
class AiClient(private val config: AiConfig) {

    /**
     * Posts [parts] as one user message (after a system message when [system] is not blank) to
     * {baseUrl}/chat/completions and returns the response body as is, for
     * [AiJson.parseAssistantContent]. A 401 raises [AiEvents.notifyUnauthorized], a 402
     * [AiEvents.notifyQuotaExhausted]; these and every other failure throw with a message for the UI.
     */
    suspend fun chat(parts: List<ContentPart>, system: String, maxTokens: Int): String {
        val messages = buildList {
            if (system.isNotBlank()) add(ChatModels.msg("system", listOf(ChatModels.text(system))))
            add(ChatModels.msg("user", parts))
        }
        val body = AiJson.json.encodeToString(ChatRequest(config.model, messages, maxTokens))
        val request = Request.Builder().url(config.baseUrl.trimEnd('/') + "/chat/completions")
            .header("Authorization", "Bearer ${config.apiKey}")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        val call = http.newCall(request)
        return runInterruptible(Dispatchers.IO) {
            call.execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                when {
                    resp.code == 401 -> { AiEvents.notifyUnauthorized(); throw IOException("AI 密钥无效或登录已过期") }
                    resp.code == 402 -> { AiEvents.notifyQuotaExhausted(); throw IOException("AI 额度已用完，签到或充值后再试") }
                    !resp.isSuccessful -> throw IOException("AI 请求失败（${resp.code}）")
                }
                UsageMeter.recordFromResponse(text)
                text
            }
        }
    }

    /** The final answer to [q] in plain LaTeX. */
    suspend fun solve(q: Question): String {
        val reply = ask(ImportPrompts.solveForAnswer(q.stemLatex))
        return LatexNormalizer.cleanLatex(AiJson.parseAnswer(reply) ?: AnswerExtractor.extract(reply))
    }

    /** Why the solution of [q] goes the way it does, step by step. */
    suspend fun explain(q: Question): String =
        LatexNormalizer.cleanLatex(ask(SolutionSteps.buildPrompt(q.stemLatex, q.solutionLatex, "")))

    /** New (hint1, hint2) for [q]; throws when the reply holds neither. */
    suspend fun regenerateHints(q: Question): Pair<String, String> {
        val p = AiJson.parseQuestions(ask(ImportPrompts.regenerateHints(q.stemLatex, q.solutionLatex))).firstOrNull()
        if (p == null || (p.hint1.isBlank() && p.hint2.isBlank())) throw IOException("生成失败，请重试")
        return LatexNormalizer.cleanLatex(p.hint1) to LatexNormalizer.cleanLatex(p.hint2)
    }

    /** The exam-sheet version of [q]'s solution; throws when the reply holds none. */
    suspend fun generateStandard(q: Question): String {
        val p = AiJson.parseQuestions(ask(ImportPrompts.regenerateStandard(q.stemLatex, q.solutionLatex))).firstOrNull()
        if (p == null || p.standard.isBlank()) throw IOException("生成失败，请重试")
        return LatexNormalizer.cleanLatex(p.standard)
    }

    private suspend fun ask(prompt: String): String {
        val resp = chat(listOf(ChatModels.text(prompt)), "", MAX_TOKENS)
        return AiJson.parseAssistantContent(resp) ?: resp
    }

    private companion object {
        const val MAX_TOKENS = 4096
        val http: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
    }
}
