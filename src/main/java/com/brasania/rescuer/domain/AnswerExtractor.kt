package com.brasania.rescuer.domain

/**
 * 通用答案提炼：从模型回复里抓出最终结论，不预设题型。
 *
 * 按优先级从可靠到模糊：
 *  1. \boxed{...}（最标准）
 *  2. 结论行标记后跟的内容
 *  3. 行内答案标记后跟的内容
 * 全都抓不到返回空串——宁可不提炼也绝不拍脑袋凑一个。
 */
object AnswerExtractor {

    /** 提取结果最大长度；过长基本是抓到了整段，那就别显示成“答案” */
    private const val MAX_ANSWER_LENGTH = 120

    /** 抓 \boxed{...}，内容允许一层嵌套的 {} */
    private val BOXED = Regex("""\\boxed\s*\{((?:[^{}]|\{[^{}]*\})*)\}""")

    /** 结论行标记 */
    private val ANSWER_LINE = Regex("")

    /** 行内答案标记 */
    private val INLINE_ANSWER = Regex("")

    /**
     * 提取最终答案；抓不到返回空串（不拍脑袋）。
     */
    fun extract(text: String): String {
        if (text.isBlank()) return ""
        val src = text.replace("\r\n", "\n").replace('\r', '\n')

        // 1) \boxed 是最标准的“最终答案”，取最后一个
        BOXED.findAll(src).lastOrNull()?.let { m ->
            val inner = tidy(m.groupValues[1])
            if (inner.isNotBlank()) return inner
        }

        // 2) 结论行标记，取最后一个；过长的不算答案
        ANSWER_LINE.findAll(src).lastOrNull()?.let { m ->
            val candidate = tidy(m.groupValues.getOrElse(1) { "" })
            if (candidate.isNotBlank() && candidate.length <= MAX_ANSWER_LENGTH) return candidate
        }

        // 3) 行内答案标记，取最后一个
        INLINE_ANSWER.findAll(src).lastOrNull()?.let { m ->
            val candidate = tidy(m.groupValues.getOrElse(1) { "" })
            if (candidate.isNotBlank()) return candidate
        }

        // 4) 实在抓不到：不拍脑袋。
        return ""
    }

    /** 收拾抓到的结果：去掉 Markdown 粗体与反引号、首尾空白。 */
    private fun tidy(raw: String): String {
        var s = raw.replace("**", "").replace("`", "").trim().trimEnd(*charArrayOf()).trim()
        if (s.length >= 2 && s.startsWith("$") && s.endsWith("$")) {
            s = s.trim('$').trim()
        }
        return s
    }
}
