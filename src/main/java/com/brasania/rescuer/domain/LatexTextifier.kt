package com.brasania.rescuer.domain

/**
 * 把 LaTeX 或文字夹 LaTeX 的文本转成可读纯文本（列表行、步骤摘要、渲染失败的回退）。
 * 例：`$\frac{1}{2}x^{2}$` → `1/2x²`，`\sqrt{x}+\alpha` → `√(x)+α`。
 */
object LatexTextifier {

    private val SYMBOLS = mapOf(
        "alpha" to "α", "beta" to "β", "gamma" to "γ", "delta" to "δ", "epsilon" to "ε", "varepsilon" to "ε",
        "zeta" to "ζ", "eta" to "η", "theta" to "θ", "lambda" to "λ", "mu" to "μ", "nu" to "ν", "xi" to "ξ",
        "pi" to "π", "rho" to "ρ", "sigma" to "σ", "tau" to "τ", "phi" to "φ", "varphi" to "φ", "omega" to "ω",
        "Delta" to "Δ", "Sigma" to "Σ", "Omega" to "Ω", "Phi" to "Φ", "Gamma" to "Γ",
        "infty" to "∞", "to" to "→", "rightarrow" to "→", "Rightarrow" to "⇒", "Leftrightarrow" to "⇔",
        "le" to "≤", "leq" to "≤", "ge" to "≥", "geq" to "≥", "ne" to "≠", "neq" to "≠", "approx" to "≈",
        "times" to "×", "cdot" to "·", "div" to "÷", "pm" to "±", "partial" to "∂", "nabla" to "∇",
        "int" to "∫", "iint" to "∬", "oint" to "∮", "sum" to "Σ", "prod" to "∏", "in" to "∈", "subset" to "⊂",
        "cup" to "∪", "cap" to "∩", "forall" to "∀", "exists" to "∃", "sim" to "~", "circ" to "°",
        "ldots" to "…", "cdots" to "…", "quad" to " ", "qquad" to " ",
        "left" to "", "right" to "", "displaystyle" to "", "limits" to "",
    )
    private val SUP = "0123456789+-=()n".zip("⁰¹²³⁴⁵⁶⁷⁸⁹⁺⁻⁼⁽⁾ⁿ").toMap()
    private val SUB = "0123456789+-=()".zip("₀₁₂₃₄₅₆₇₈₉₊₋₌₍₎").toMap()

    private val FRAC = Regex("""\\[dt]?frac\s*\{([^{}]*)\}\s*\{([^{}]*)\}""")
    private val SQRT = Regex("""\\sqrt\s*(?:\[([^\]]*)\])?\s*\{([^{}]*)\}""")
    private val WRAPPER = Regex("""\\(?:text|mathrm|mathbf|mathit|operatorname|boxed|overline|bar|vec|hat)\s*\{([^{}]*)\}""")
    private val SCRIPT = Regex("""([\^_])(?:\{([^{}]*)\}|(\\?[A-Za-z0-9]))""")
    private val COMMAND = Regex("""\\([A-Za-z]+)""")

    fun toText(latex: String): String {
        if (latex.isBlank()) return ""
        var s = latex.replace("$", "").replace("\\\\", "\n")
            .replace("\\{", "{").replace("\\}", "}").replace("\\%", "%")
            .replace(Regex("""\\[,;:! ]"""), " ")
        // 由内向外，直到不再变化（嵌套的分式、根号）
        var prev: String
        do {
            prev = s
            s = WRAPPER.replace(s) { it.groupValues[1] }
            s = FRAC.replace(s) { "${group(it.groupValues[1])}/${group(it.groupValues[2])}" }
            s = SQRT.replace(s) { m -> m.groupValues[1].map { SUP[it] ?: it }.joinToString("") + "√" + group(m.groupValues[2]) }
        } while (s != prev)
        s = COMMAND.replace(s) { SYMBOLS[it.groupValues[1]] ?: it.groupValues[1] }
        s = SCRIPT.replace(s) { m ->
            val body = m.groupValues[2].ifEmpty { m.groupValues[3] }.trim()
            val table = if (m.groupValues[1] == "^") SUP else SUB
            if (body.isNotEmpty() && body.all { it in table }) body.map { table.getValue(it) }.joinToString("")
            else m.groupValues[1] + group(body)
        }
        s = s.replace("{", "").replace("}", "")
        return s.replace(Regex("[ \\t]+"), " ").lines().joinToString("\n") { it.trim() }.trim()
    }

    /** 多于一个字符的分子/分母/根号内容加括号，单个字符原样。 */
    private fun group(t: String): String = t.trim().let { if (it.length <= 1) it else "($it)" }
}
