/*
 * Splits OCR text, after cleaning by LatexNormalizer.cleanLatex, into an ordered list of text and
 * math segments. split walks the string once with an index, collecting characters in a text buffer
 * and a math buffer. Explicit $ and $$ spans go straight to math, while backslash commands and ^
 * or _ scripts pull in their arguments through consumeGroups and consumeOptional. A letter that
 * starts a word accepted by looksLikeEnglishWord and isWordBoundary sets inWord, which sends the
 * following characters to text until a non-letter math character ends the word. flushMath emits
 * pending text before math, so segments keep input order.
 */
package com.brasania.rescuer.domain

/**
 * 把 OCR 文本拆成 文字段 + LaTeX 数学段。
 *
 * 策略：
 * 1. 先用 LatexNormalizer.cleanLatex 清洗输入
 * 2. 识别显式 $...$ / $$...$$ 区段
 * 3. **智能合并**：对省略了 $ 定界符的 LaTeX 片段，
 *    如 `\triangle ABC`、`\sin C = 2 \times \frac{3}{5}`、`a^2 + b^2 = c^2`，
 *    从反斜杠命令或上下标起一路合并，
 *    生成一个连贯的 Math 段，而不是拆成零碎碎片。
 *
 * 边界：
 * - 英文单词（≥4 小写字母，或首字母大写且 ≥3 字母）→ 文字
 * - 明显数学痕迹（^, _, \frac, \times 等）→ 数学
 */
object LatexSegmenter {

    /**
     * Text keeps its characters as found, newlines included; Math holds the span without its
     * dollar delimiters, trimmed.
     */
    sealed interface Segment {
        data class Text(val text: String) : Segment
        data class Math(val latex: String) : Segment
    }

    fun split(raw: String): List<Segment> {
        val rawInput = LatexNormalizer.cleanLatex(raw)
        if (rawInput.isBlank()) return emptyList()

        val result = mutableListOf<Segment>()
        val textBuf = StringBuilder()
        val mathBuf = StringBuilder()

        var i = 0
        var inWord = false  // 是否处于英文单词中：此时数学字符也归入文字

        while (i < rawInput.length) {
            // The double delimiter is checked before the single one. With no closing $$, the
            // single-$ branch then matches the two adjacent dollars as an empty span, which
            // flushMath discards, so an unmatched $$ is dropped.
            if (rawInput.startsWith("\$\$", i)) {
                val end = rawInput.indexOf("\$\$", i + 2)
                if (end > i) {
                    flushText(textBuf, result)
                    mathBuf.append(rawInput, i + 2, end)
                    flushMath(mathBuf, result, textBuf)
                    i = end + 2
                    inWord = false
                    continue
                }
            }
            if (rawInput[i] == '$') {
                val end = rawInput.indexOf('$', i + 1)
                // A single-$ span may not cross a newline; otherwise the $ falls through and, not
                // being a math character, lands in text.
                if (end > i && !rawInput.substring(i + 1, end).contains('\n')) {
                    flushText(textBuf, result)
                    mathBuf.append(rawInput, i + 1, end)
                    flushMath(mathBuf, result, textBuf)
                    i = end + 1
                    inWord = false
                    continue
                }
            }

            val c = rawInput[i]

            // A newline always closes the current math run and ends any word.
            if (c == '\n') {
                flushMath(mathBuf, result, textBuf)
                textBuf.append(c)
                i++
                inWord = false
                continue
            }

            // ── \command …\cmd(args) 一路合并（支持 \sqrt{a^2+b^2} 等） ──
            if (c == '\\' && i + 1 < rawInput.length && rawInput[i + 1].isLetter()) {
                // For "\frac{3}{5} x", j stops after "frac", and consumeGroups takes {3} and {5}
                // and stops at the space, so the whole command lands in one append.
                var j = i + 1
                while (j < rawInput.length && rawInput[j].isLetter()) j++
                val mergedEnd = consumeGroups(rawInput, consumeOptional(rawInput, j))
                // A command met while inWord stays inside the text segment.
                if (inWord) {
                    textBuf.append(rawInput, i, mergedEnd)
                } else {
                    flushText(textBuf, result)
                    mathBuf.append(rawInput, i, mergedEnd)
                }
                i = mergedEnd
                continue
            }

            // ── ^ _ 后接单个/花括号字符不立即 flush，尝试一路合并（如 x^2+y^2=1） ──
            // 上下标后续如果是 {…} 或单个字母/数字，继续吸收（与 \command 逻辑对称）
            if (c == '^' || c == '_') {
                // In "x^2+y^2=1", consumeGroups from after ^ takes "2" and stops at +. A trailing
                // ^ or one followed by a space consumes nothing and falls through to text, since ^
                // and _ are not math characters.
                val mergedEnd = consumeGroups(rawInput, i + 1)
                if (mergedEnd > i + 1) {
                    if (inWord) {
                        textBuf.append(rawInput, i, mergedEnd)
                    } else {
                        flushText(textBuf, result)
                        mathBuf.append(rawInput, i, mergedEnd)
                    }
                    i = mergedEnd
                    continue
                }
            }

            // ── 英文单词识别：长拉丁词/短词但带大写 → 文字 ──
            // 左边界校验：单词前必须是空格或标点，避免拆散大长词（如 Triangle）
            if (c.isLetter() && looksLikeEnglishWord(rawInput, i) && isWordBoundary(rawInput, i)) {
                flushMath(mathBuf, result, textBuf)
                textBuf.append(c)
                i++
                inWord = true
                continue
            }

            // ── 普通字符分类 ──
            if (isMathChar(c)) {
                // 数学字符：处于英文单词中时归文字；单词在第一个非字母处结束
                if (inWord) {
                    textBuf.append(c)
                    // The space after a word is appended to text and ends the word, so the next
                    // token is classified afresh.
                    if (!c.isLetter()) inWord = false
                } else {
                    flushText(textBuf, result)
                    mathBuf.append(c)
                }
            } else {
                // 文字字符：结算数学段
                if (mathBuf.isNotEmpty()) {
                    flushMath(mathBuf, result, textBuf)
                    inWord = false
                }
                textBuf.append(c)
            }
            i++
        }

        // Math is flushed first; any trailing text it leaves is flushed next, so order is kept.
        flushMath(mathBuf, result, textBuf)
        flushText(textBuf, result)

        // Whitespace-only text is dropped unless it carries a newline, which keeps line breaks
        // between segments.
        return result.filter { seg ->
            when (seg) {
                is Segment.Text -> seg.text.isNotBlank() || '\n' in seg.text
                is Segment.Math -> seg.latex.isNotBlank()
            }
        }
    }

    private fun flushText(textBuf: StringBuilder, result: MutableList<Segment>) {
        if (textBuf.isNotEmpty()) {
            result.add(Segment.Text(textBuf.toString()))
            textBuf.clear()
        }
    }

    private fun flushMath(
        mathBuf: StringBuilder,
        result: MutableList<Segment>,
        textBuf: StringBuilder,
    ) {
        // Trimming removes the spaces that isMathChar lets into the buffer at either end of a run.
        val raw = mathBuf.toString().trim()
        if (raw.isNotEmpty()) {
            flushText(textBuf, result)
            // 直接原样保留——cleanLatex 已在 split 入口处调用。
            result.add(Segment.Math(raw))
        }
        mathBuf.clear()
    }

    /**
     * 数学字符：字母数字、运算符、括号、上下标、各种数学符号、空格。
     */
    private fun isMathChar(c: Char): Boolean = when {
        c.isDigit() -> true
        c in 'a'..'z' || c in 'A'..'Z' -> true
        // The space counts as math, so "a + b" stays one run rather than three.
        c in "+-=<>()[]{}/|,.!%'\" " -> true
        c in "≤≥≠≈≡→⇒∈∉⊂⊆∪∩±×÷·∘∞∫∑∏√∂∇⊥∥∠△" -> true
        // One contiguous character range spanning the superscript and subscript digits and
        // letters.
        c in '⁰'..'₟' -> true  // 上下标数字
        else -> false
    }

    /**
     * 判断位置 start 处起的连续拉丁字母是否构成"英文单词"：
     * - 首字母大写、其余全小写，且 ≥3 个字母
     * - 或全小写，且 ≥4 个字母
     *
     * 目的：让 "Triangle ABC" 的 "Triangle" 识别为文字，防止集成到数学段。
     */
    private fun looksLikeEnglishWord(raw: String, start: Int): Boolean {
        if (start >= raw.length || !raw[start].isLetter()) return false
        var j = start
        while (j < raw.length && raw[j].isLetter()) j++
        val word = raw.substring(start, j)
        if (word.isEmpty()) return false
        // 首字母大写、其余小写且 ≥3 字母（如 Triangle / Radius）
        val hasUpperThenLower = word.length >= 3 &&
            word[0].isUpperCase() && word.drop(1).all { it.isLowerCase() }
        // "Radius" passes through the first rule and "angle" through the second, while "sin" and
        // "ABC" fail both and stay math.
        val hasLowerRun = word.length >= 4 && word.all { it.isLowerCase() }
        return hasUpperThenLower || hasLowerRun
    }

    /**
     * 位置 pos 是否为单词左边界：位于开头，或前一个字符是空白/中英文标点。
     */
    private fun isWordBoundary(raw: String, pos: Int): Boolean {
        if (pos == 0) return true
        val ch = raw[pos - 1]
        // A letter after a digit or another letter is not a boundary, so inside "2Triangle" the
        // word does not start text.
        return ch == ' ' || ch == '\n' || ch == '\t' || "，。、；：！？（）【】《》「」,.;:!?()[]{}".contains(ch)
    }

    private fun consumeOptional(s: String, start: Int): Int {
        var j = start
        // Brackets are depth-matched; an unclosed [ consumes to the end of the string.
        if (j < s.length && s[j] == '[') {
            var depth = 1
            j++
            while (j < s.length && depth > 0) {
                when (s[j]) { '[' -> depth++; ']' -> depth-- }
                j++
            }
        }
        return j
    }

    /**
     * 连续吃掉 {…}（可嵌套）、[…]、字母数字、\command 及其参数、^/_ 后接的组，遇换行停止。
     * 用于 \command 及上下标后的参数吸收。
     */
    private fun consumeGroups(raw: String, start: Int): Int {
        var j = start
        // safety caps each call at 64 steps; each recursive call starts its own count.
        var safety = 0
        while (j < raw.length && safety < 64) {
            safety++
            when {
                raw[j] == '\n' -> break
                raw[j] == '{' -> {
                    j++
                    var depth = 1
                    while (j < raw.length && depth > 0) {
                        when (raw[j]) { '{' -> depth++; '}' -> depth-- }
                        j++
                    }
                    // An unclosed { likewise runs to the end; a bracket group right after a
                    // closing brace is absorbed as well.
                    j = consumeOptional(raw, j)
                }
                raw[j] == '[' -> j = consumeOptional(raw, j)
                // Letters and digits are taken one per step, so "2+y" yields just "2".
                raw[j].isLetterOrDigit() -> j++
                raw[j] == '\\' && j + 1 < raw.length && raw[j + 1].isLetter() -> {
                    j++
                    while (j < raw.length && raw[j].isLetter()) j++
                    j = consumeGroups(raw, consumeOptional(raw, j))
                }
                raw[j] == '^' || raw[j] == '_' -> {
                    val scriptStart = j + 1
                    val groupEnd = consumeGroups(raw, scriptStart)
                    // A nested script is absorbed only if something follows it; a bare ^ stops the
                    // scan.
                    if (groupEnd > scriptStart) j = groupEnd else break
                }
                else -> break
            }
        }
        return j
    }

    /** 判断文本中是否含有数学段。 */
    fun hasMath(raw: String): Boolean = split(raw).any { it is Segment.Math }
}
