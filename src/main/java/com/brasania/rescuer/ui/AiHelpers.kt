package com.brasania.rescuer.ui

import com.brasania.rescuer.ai.AiClient
import com.brasania.rescuer.ai.AiJson
import com.brasania.rescuer.ai.ChatModels
import com.brasania.rescuer.ai.VerificationRunner
import com.brasania.rescuer.domain.LatexNormalizer
import com.brasania.rescuer.domain.VerifyStatus
import com.brasania.rescuer.importing.ImportPrompts
import com.brasania.rescuer.settings.SettingsHub
import java.util.Base64

/** The ask functions the screens hand to services, built on one [AiClient], and reply tidying. */
object AiHelpers {
    private const val MAX_TOKENS = 4096

    /** Sends a prompt, returns the assistant's text. */
    fun textAsk(ai: AiClient): suspend (String) -> String = { prompt ->
        val resp = ai.chat(listOf(ChatModels.text(prompt)), "", MAX_TOKENS)
        AiJson.parseAssistantContent(resp) ?: resp
    }

    /** Sends JPEG pages with the question-recognition prompt, returns the assistant's text. */
    fun visionAsk(ai: AiClient): suspend (List<ByteArray>) -> String = { images ->
        val parts = listOf(ChatModels.text(ImportPrompts.pdfRecognition())) + images.map {
            ChatModels.imageBase64(ChatModels.base64DataUrl("image/jpeg", Base64.getEncoder().encodeToString(it)))
        }
        val resp = ai.chat(parts, "", MAX_TOKENS)
        AiJson.parseAssistantContent(resp) ?: resp
    }

    /**
     * Final answer to a stem, or null. With [crossVerify] the question is asked [times] times and
     * the answer kept only when all replies agree.
     */
    fun solveAnswer(
        ai: AiClient,
        crossVerify: Boolean = SettingsHub.value.crossVerify,
        times: Int = SettingsHub.value.crossVerifyTimes,
    ): suspend (String) -> String? = { stem ->
        val prompt = ImportPrompts.solveForAnswer(stem)
        if (crossVerify) {
            val r = VerificationRunner(textAsk(ai)).verify(prompt, times)
            r.answers.firstOrNull()?.takeIf { r.status == VerifyStatus.CONFIRMED }
        } else {
            AiJson.parseAnswer(textAsk(ai)(prompt))
        }
    }

    /** Prompt for a worked solution whose last line boxes the final answer. */
    fun solvePrompt(stem: String): String = """
        请解答下面这道高等数学题。用 Step 1、Step 2… 逐步写出过程，每一步先说思路、再写推导；
        公式用 LaTeX，行内用 ${'$'}...${'$'} 包裹；最后一行写「所以最终答案为 ${'$'}\boxed{…}${'$'}」。
        题目：$stem
    """.trimIndent()

    /** Wraps bare LaTeX in $…$ and closes up runs of blank lines. */
    fun normalizeReply(text: String): String =
        LatexNormalizer.autoDelimit(text.replace(Regex("\n{3,}"), "\n\n").trim())

    /** Strips markdown (fences, headings, bold, list marks) and turns \( \) \[ \] into $ delimiters. */
    fun cleanMarkdown(text: String): String = LatexNormalizer.cleanLatex(text)
}
