/*
 * Turns a solution's explanation text into numbered steps and, where subquestion markers exist,
 * into labelled parts, and builds the follow-up and diagram prompt strings. splitParts scans line
 * by line for PART_MARKER, collects each part's body, and hands every body to split. split cuts on
 * STEP_SPLIT, merges tiny pieces, and fills each Step's formulas through formulasIn, which relies
 * on LatexSegmenter. The object keeps no mutable state; the regexes are shared constants.
 * buildDiagramPrompt picks both its wording and its syntax skeleton from the same kind string via
 * kindName and diagramSyntax.
 */
package com.brasania.rescuer.domain

/**
 * 把一道题的「解析文本」拆成一步步（步骤级追问）。
 *
 * 按换行 / 中英文分号 / Step N 切；切不开的段，整段作为一步。
 */
object SolutionSteps {

    /**
     * index is 1-based, as assigned by split.
     */
    data class Step(
        val index: Int,
        val text: String,
        /** 这一步里摘出来的独立公式（去重、过滤过短的） */
        val formulas: List<String>
    ) {
        /**
         * 步骤按钮 / 提问预览显示用的一行摘要。
         * 解析里可能带 $..$、\frac 等 LaTeX 原文，
         * 所以先 [LatexTextifier.toText] 转文本，再去换行 + 截断。
         */
        fun summary(max: Int = 40): String {
            val flat = LatexTextifier.toText(text).replace("\n", " ").trim()
            // With max 40, a 50-character flat text becomes its first 40 characters plus "…", so
            // 41 in all; length counts UTF-16 chars.
            return if (flat.length > max) flat.take(max) + "…" else flat
        }
    }

    // 切分点：换行、中英文分号、或「Step N」起头处（lookahead 保留原文不丢）。
    // 注意不切「(1)(2)」——书式排版里大量出现，会把同一步切碎。
    private val STEP_SPLIT = Regex("""\n|；|;|(?i)(?=Step\s*\d)""")

    /**
     * 真题解析成「分问」：每问一段答案（带所属小题编号）+ 自己的步骤。
     *
     * 小题标识为 (N)/（N）、【N】或「第N小问/第N问」。没有小题标记的题 → 退化成单段（等于原 [split]）。
     *
     * [label] 为小题编号数字；空串 = 无小题。
     */
    data class Part(val label: String, val steps: List<Step>)

    // 小题标记（行首）：
    //   (N)、（N）
    //   【N】
    //   第N小问 / 第N问
    private val PART_MARKER = Regex(
        "^\\s*(?:" +
            "[（(]\\s*(\\d+)\\s*[)）]" +
            "|【\\s*(\\d+)\\s*】" +
            "|第\\s*(\\d+)\\s*(?:小问|问)" +
            """)[\s、.．:：]*"""
    )

    /**
     * 从每行行首剥掉「步骤N / 步骤 N / Step N」前缀。
     * 只剥行首、行中/行尾不碰；剥完若整行变空则保留原样不删行。
     */
    private val STEP_PREFIX =
        Regex("""^\s*(?i)(?:step|步骤)\s*\d+\s*[:：.、]?\s*""")

    /**
     * For example, "Step 2: x=1" becomes "x=1", while a line that is only "步骤3" stays as is.
     * lines() also splits on \r\n, and the rejoin uses \n only.
     */
    fun stripStepPrefixes(text: String): String {
        if (text.isBlank()) return text
        return text.lines().joinToString("\n") { line ->
            val stripped = STEP_PREFIX.replaceFirst(line, "")
            if (stripped.isBlank()) line else stripped
        }
    }

    /**
     * Text before the first marker becomes its own part with an empty label.
     */
    fun splitParts(solution: String): List<Part> {
        if (solution.isBlank()) return emptyList()
        val groups = mutableListOf<Pair<String, String>>()
        var curLabel = ""
        val curBody = StringBuilder()
        fun flush() {
            if (curBody.isNotBlank()) groups.add(curLabel to curBody.toString().trim())
            curBody.clear()
        }
        for (line in solution.lines()) {
            // PART_MARKER has no MULTILINE flag, so ^ matches only at the start of each single
            // line passed in here.
            val m = PART_MARKER.find(line)
            if (m != null) {
                flush()
                // 组 1~3 三种编号，取首个非空的
                curLabel = m.groupValues.drop(1).firstOrNull { it.isNotEmpty() }.orEmpty()
                // The text after the marker starts the new body, so a marker with a formula on the
                // same line keeps that formula.
                curBody.append(line.substring(m.range.last + 1))
            } else {
                // A newline is added only between lines, never before a part's first line.
                if (curBody.isNotEmpty()) curBody.append('\n')
                curBody.append(line)
            }
        }
        // Without this last flush, the final part would be lost.
        flush()
        // 无小题标记 → 单段（label 空 = 无小题），退化等于原 split
        if (groups.isEmpty()) return Part("", split(solution)).let { if (it.steps.isEmpty()) emptyList() else listOf(it) }
        // Parts whose body yields no steps are dropped; if none remain, the whole solution is
        // split as a single unlabelled part.
        return groups.map { (label, body) -> Part(label, split(body)) }
            .filter { it.steps.isNotEmpty() }
            .ifEmpty { listOf(Part("", split(solution))) }
    }

    fun split(solution: String): List<Step> {
        if (solution.isBlank()) return emptyList()
        // The Step lookahead splits before "Step N" without consuming it, so that text stays at
        // the head of the next piece.
        val raw = solution.split(STEP_SPLIT)
            .map { it.trim().trimEnd('；', ';').trim() }
            .filter { it.isNotBlank() }
        // 切太碎（不超过 2 个字符的片段）并回上一步，避免步骤按钮成串数字
        val merged = mutableListOf<String>()
        for (piece in raw) {
            // Pieces are glued with no separator. For example, ["f'(x)=2x", "0"] gives
            // "f'(x)=2x0". A short first piece stays alone because merged is still empty.
            if (piece.length <= 2 && merged.isNotEmpty()) {
                merged[merged.lastIndex] = merged.last() + piece
            } else {
                merged += piece
            }
        }
        return merged.mapIndexed { i, text -> Step(i + 1, text, formulasIn(text)) }
    }

    /** 只抠较长的独立段（行内短符号如 x、+ 没单独溯源意义）——复用 LatexSegmenter 保证定界口径一致 */
    fun formulasIn(text: String): List<String> =
        LatexSegmenter.split(text)
            .filterIsInstance<LatexSegmenter.Segment.Math>()
            .map { it.latex.trim() }
            .filter { it.length >= 3 }
            .distinct()

    /**
     * 追问起手句。题干固定附上；针对步骤时附该步原文（大模型不用反问「你现在哪步」）。
     */
    fun buildPrompt(stem: String, focus: String, question: String, stepIndex: Int? = null): String {
        val sb = StringBuilder()
        sb.append("我在做一道高等数学题，请帮我讲解。\n\n")
        sb.append("【题目】\n").append(stem.trim()).append("\n\n")
        // stepIndex is only printed inside this section, so it has no effect when focus is blank.
        if (focus.isNotBlank()) {
            sb.append("【我要问的地方】\n")
            if (stepIndex != null) sb.append("第 $stepIndex 步：")
            sb.append(focus.trim()).append("\n\n")
        }
        sb.append("【我的问题】\n")
        // When the question is blank, a default request to explain the step or formula is used.
        sb.append(question.trim().ifBlank { "请把这一步/这个公式讲清楚：为什么要这样做、每一步的依据是什么。" })
        // \$ yields a literal dollar sign in the Kotlin string.
        sb.append("\n\n要求：口语化、别长篇大论；公式用 LaTeX，行内用 \$...\$ 包裹。不要用 markdown 代码块。")
        return sb.toString()
    }

    /**
     * 求图时发给 AI 的 prompt：附题干、要画的内容、补充要求和该图类型的语法骨架，
     * 并要求整段回答只包含一个代码块。
     */
    fun buildDiagramPrompt(stem: String, focus: String, kind: String, extra: String = ""): String {
        val sb = StringBuilder()
        sb.append("我在做一道高等数学题，请帮我把下面的内容画成").append(kindName(kind)).append("。\n\n")
        sb.append("【题目】\n").append(stem.trim()).append("\n\n")
        if (focus.isNotBlank()) {
            sb.append("【要画的内容】\n").append(focus.trim()).append("\n\n")
        }
        if (extra.isNotBlank()) {
            sb.append("【补充要求】\n").append(extra.trim()).append("\n\n")
        }
        // 函数图：限定只画一条曲线
        if (kind == "plot") {
            // These scope rules are added only for plot. Rule 3 depends on whether the user named
            // anything in focus or extra.
            sb.append("【画图范围 · 务必遵守】\n")
            sb.append("1. **只画用户点名的那一个函数**，`curve:` 只写 1 行。\n")
            sb.append("2. 题目或解析里出现的**其它函数一律不要画** —— 不要\"顺便都画上\"，\n")
            sb.append("   也不要自作主张补一条对比曲线。\n")
            if (focus.isBlank() && extra.isBlank()) {
                sb.append("3. 用户没指明画哪个：只画与本题**核心结论**最相关的那一个，并在 `caption:` 里写明你画的是哪个函数。\n")
            } else {
                sb.append("3. 以「要画的内容 / 补充要求」里写的为准，**不要替换成题目里的其它函数**。\n")
            }
            sb.append("\n")
        }
        // The raw kind string becomes the fence tag, even when kindName and diagramSyntax fall
        // back to the table.
        sb.append("严格按下面的语法输出，**整段回答只包含一个 ```").append(kind)
            .append(" 代码块**，不要任何解释文字、不要其它代码块：\n\n")
        sb.append("```").append(kind).append("\n")
        sb.append(diagramSyntax(kind))
        sb.append("\n```\n\n")
        sb.append("注意：公式直接写裸 LaTeX（如 \\frac{a}{b}、x^{2}），不要用 \$ 包裹；")
        sb.append("每个节点文字尽量短（不超过 20 字）。")
        return sb.toString()
    }

    /**
     * Any kind other than the three listed, including a typo, is treated as a comparison table,
     * and diagramSyntax falls back the same way.
     */
    private fun kindName(kind: String): String = when (kind) {
        "mindmap" -> "思维导图"
        "plot" -> "函数图像"
        "flow" -> "解题流程图"
        else -> "对比表格"
    }

    /** 给 prompt 抄的各图类型语法骨架 */
    private fun diagramSyntax(kind: String): String = when (kind) {
        "mindmap" -> "# 中心主题\n## 分支一\n- 要点\n  - 更细的要点\n## 分支二\n- 要点"
        "flow" -> "[开始] 判定未定式类型\n-> 是不是 0/0 型?\n-是> 分子分母分别求导\n-否> 改用等价无穷小替换\n-> 代入选值求极限\n[结束] 得到结果"
        "plot" -> "curve: y = x^2 - 2x + 1\nrange: -3, 5\npoints: 1,0,顶点 | 0,1 | 2,1\ncaption: 抛物线 y = (x-1)^2"
        else -> "| 方法 | 适用场景 | 注意事项 |\n| --- | --- | --- |\n| 洛必达法则 | 0/0 或 ∞/∞ | 需满足可导且导数极限存在 |\n| 等价无穷小 | x→0 的乘除式 | 加减法中慎用 |"
    }
}
