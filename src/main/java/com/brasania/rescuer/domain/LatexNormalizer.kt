package com.brasania.rescuer.domain

/**
 * LaTeX 规范化：把等价但写法不同的式子映射成同一串，用于一致性判定。
 *
 * 通用规则（空白/大括号/常见别名）。
 * 解决不了深度等价（2(x+1) vs 2x+2）。
 */
object LatexNormalizer {

    /** 常见 LaTeX 别名统一表（应用在去空白前）。 */
    private val ALIASES = mapOf(
        "\\dfrac" to "\\frac", "\\tfrac" to "\\frac",
        "\\left" to "", "\\right" to "",
        "\\," to "", "\\;" to "", "\\:" to "", "\\!" to "",
        "\\quad" to " ", "\\qquad" to " ",
        "\\cdot" to "", "\\times" to "\\times",
    )

    /** [ALIASES] as patterns, built once: a command alias matches only the whole command, so \leftarrow keeps its name. */
    private val ALIAS_PATTERNS = ALIASES.map { (k, v) ->
        Regex(Regex.escape(k) + if (k.last().isLetter()) "(?![a-zA-Z])" else "") to Regex.escapeReplacement(v)
    }

    fun normalize(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        var s: String = raw
        // Runs before expandFractions so dfrac and tfrac arrive as plain frac.
        ALIAS_PATTERNS.forEach { (re, v) -> s = re.replace(s, v) }
        // 把简单分数 \frac{a}{b} 转成 a/b
        s = expandFractions(s)
        // 去空白、去多余大括号/美元符
        s = s.replace(Regex("\\s+"), "")
        // Must come after expandFractions, which needs the braces to find its arguments.
        s = s.replace("{", "").replace("}", "")
        s = s.replace("$", "")
        return s
    }

    /** \frac{a}{b} -> a/b（仅处理花括号内无嵌套花括号的简单情形，迭代至不再变化）。 */
    private fun expandFractions(input: String): String {
        val re = Regex("""\\frac\{([^{}]*)\}\{([^{}]*)\}""")
        var s = input
        var prev: String
        // Repeats because the regex skips arguments containing braces, e.g. \frac{\frac{1}{2}}{3}
        // becomes \frac{1/2}{3}, then 1/2/3.
        do {
            prev = s
            s = re.replace(s) { m -> "${m.groupValues[1]}/${m.groupValues[2]}" }
        } while (s != prev)
        return s
    }

    /**
     * Null and blank inputs both normalize to an empty string, so they compare equal.
     */
    fun equivalent(a: String?, b: String?): Boolean = normalize(a) == normalize(b)

    /**
     * 清洗散文混杂 LaTeX 的文本里的转义/格式。
     * - 去 markdown 代码围栏 / 行首 # / ** ** / 列表前缀
     * - 字面的 \n \t \r（以及形如 /n 的痕迹）转真实空白；行间公式 \[..\] -> $$..$$
     * - \( \) -> $，\left \right 去掉，\cdot -> ·，\dfrac -> \frac，去 \, \; \! 等间距命令
     */
    fun cleanLatex(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        var s = raw
        s = Regex("```[a-zA-Z]*").replace(s, "")   // 代码围栏（只去围栏，保留数学 $）
        s = s.replace("```", "")
        s = Regex("""(?m)^#{1,6}\s*""").replace(s, "")         // 行首 # 标题
        s = s.replace("\\[", "\n$$\n").replace("\\]", "\n$$\n") // 行间公式包成 $$
        s = s.replace("\\(", " $").replace("\\)", "$ ")          // 内联数学转 $
        s = Regex("""\\(left|right)(?![a-zA-Z])""").replace(s, "")  // \leftarrow / \rightarrow 保留
        s = s.replace("\\cdot", "·")
        s = s.replace("\\dfrac", "\\frac")
        s = s.replace("\\displaystyle", "").replace("\\limits", "")
        s = Regex("""\\[!,;:]""").replace(s, "")               // 间距微命令
        s = s.replace("**", "")                                  // markdown 粗体
        s = s.replace("`", "")                                   // 行内代码
        s = Regex("(?m)^\\s*[-•*]\\s+").replace(s, "")      // 列表符
        s = Regex("(?m)^\\s*\\d+[.、](?!\\d)\\s*").replace(s, "")   // 有序编号（0.5 这样的小数不算）
        // 字面的 \n \t \r 转成真实空白（保护 \nu \theta \rho 等 LaTeX 命令）
        s = Regex("""\\n(?![a-z])""").replace(s, "\n")
        // The lookahead above skips a lowercase \nstep, so this converts it.
        s = Regex("""\\n(?=[Ss]tep)""").replace(s, "\n")
        // A /n after a letter, digit or closing bracket is a division such as 1/n, not a newline.
        s = Regex("""(?<![\w)}\]])/n(?![a-z])""").replace(s, "\n")
        s = Regex("""/n(?=[Ss]tep)""").replace(s, "\n")
        s = Regex("""\\t(?![a-z])""").replace(s, " ")
        s = Regex("""\\r(?![a-z])""").replace(s, "")
        return s.trim()
    }

    /**
     * 若文本里不含任何 $ 定界符，把裸露的 LaTeX 命令自动包进 $...$。
     * 已带 $ 的不动，避免双重包裹。
     * 先把 \\ 换行命令转成真实换行，再把每个命令（含紧随的 {..} 参数与上下标）单独包起来，其余文字原样保留。
     */
    fun autoDelimit(text: String): String {
        // Any single $, even one outside math, leaves the whole text unwrapped.
        if (text.contains('$')) return text
        val normalized = text.replace("\\\\", "\n")
        // For example, "\sqrt{2}+x^{2}" gives "$\sqrt{2}$+x^{2}", because only backslash commands
        // are wrapped.
        val cmd = Regex("""\\[a-zA-Z]+(?:\{[^{}]*\})*(?:_\{[^{}]*\}|\^\{[^{}]*\})*""")
        val sb = StringBuilder(normalized.length + 16)
        var i = 0
        for (m in cmd.findAll(normalized)) {
            if (m.range.first > i) sb.append(normalized.substring(i, m.range.first))
            sb.append('$').append(m.value).append('$')
            i = m.range.last + 1
        }
        sb.append(normalized.substring(i))
        return sb.toString()
    }
}
