/*
 * Turns a typed or LaTeX-style formula in x into a Float function. The raw text first goes through
 * normalizeExpr, which drops a short left-hand side, rewrites LaTeX commands, expands fractions,
 * maps braces and full-width symbols, and inserts implicit multiplication. ExprParser then reads
 * the cleaned string by recursive descent, from addition through multiplication, power and unary
 * minus down to atoms, and builds a tree of ExprNode closures. All parse levels share the parser's
 * single pos cursor. compileExpr returns a function only when the parse uses up the whole input,
 * and returns null otherwise.
 */
package com.brasania.rescuer.domain

import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * 轻量数学表达式 → 纯函数。
 *
 * 支持：+ − * / % ^（幂，右结合）、括号、小数/负号、abs |…|、x、常量 e/pi、
 *       函数 sin cos tan ln log sqrt abs exp，隐式乘法（2x、)( ）。
 *
 * 预处理（normalizeExpr）：丢掉 "lhs=" 前缀；LaTeX 命令（\frac \sqrt \sin \cos \ln \log \pi …）
 * 替换为可解析形式；花括号改圆括号；隐式乘法补 *。解析失败返回 null。
 */
object ExprEval {

    /**
     * Returns null in three cases: the normalized text is blank, the parser throws, or text is
     * left over. For example "2x)" becomes "2*x)", which parses 2*x, stops at ')' and yields null.
     */
    fun compileExpr(raw: String): ((Float) -> Float)? {
        val src = normalizeExpr(raw)
        if (src.isBlank()) return null
        // 解析抛出异常时返回 null。
        return try {
            val p = ExprParser(src)
            val node = p.parse()
            // parse() stops quietly at the first character no rule accepts, so this end check is
            // what rejects trailing text.
            if (p.atEnd()) ({ x: Float -> node.eval(x) }) else null
        } catch (e: Exception) {
            null
        }
    }

    // ===== 预处理：lhs= 去除、LaTeX → 可解析 =====

    private val FUNC_NAMES = listOf("sin", "cos", "tan", "ln", "log", "sqrt", "abs", "exp")

    private fun normalizeExpr(raw: String): String {
        var s = raw.trim()
        // 去 "y=" / "f(x)=" 等 lhs=（等号左边较短时）
        val eq = s.indexOf('=')
        // A trailing '=' leaves the text unchanged. "f(x) = x^2" has the 4-character left side
        // "f(x)" and becomes "x^2". A left side longer than 6 characters is kept, and its '=' then
        // makes parsing fail.
        if (eq >= 0 && eq < s.length - 1) {
            val lhs = s.substring(0, eq).trim()
            if (lhs.length <= 6) s = s.substring(eq + 1).trim()
        }
        // LaTeX 命令先替换（\frac{a}{b} 留占位，随后再展开圆括号）
        s = s.replace("\\frac", "F")
            .replace("\\sqrt", "sqrt")
            .replace("\\left", "").replace("\\right", "")
            .replace("\\ln", "ln").replace("\\log", "log")
            .replace("\\sin", "sin").replace("\\cos", "cos").replace("\\tan", "tan")
            .replace("\\exp", "exp").replace("\\pi", "pi")
            .replace("\\cdot", "*").replace("\\times", "*")
        // 把 \frac{num}{den} → ((num)/(den))
        s = expandFrac(s, 'F')
        // 花括号 {} → ()
        s = s.replace('{', '(').replace('}', ')')
        // Full-width brackets and the minus, dot, times and divide signs become ASCII here, so the
        // parser only meets its own operators.
        s = s.replace("（", "(").replace("）", ")").replace("，", ",")
            .replace("−", "-").replace("·", "*").replace("×", "*").replace("÷", "/")
        // 隐式乘法：2x → 2*x、)( → )*( 、x( → x*(、)x → )*x
        s = insertImplicitMul(s)
        return s
    }

    /** 把占位的 \frac{A}{B} 展开为 ((A)/(B))，支持嵌套大括号。 */
    private fun expandFrac(s: String, marker: Char): String {
        val out = StringBuilder()
        var i = 0
        while (i < s.length) {
            // "F{1}{x}" becomes "((1)/(x))". A marker not followed by '{' is copied as is. A
            // marker with only one brace group becomes "(a)", and scanning resumes after that
            // group.
            if (s[i] == marker) {
                // 期望后跟 {A}{B}
                val first = readBrace(s, i + 1)
                if (first == null) { out.append(marker); i += 1; continue }
                val (a, ai) = first
                val second = readBrace(s, ai)
                if (second == null) { out.append('(').append(a).append(')'); i = ai; continue }
                val (b, bi) = second
                out.append("((").append(a).append(")/(").append(b).append("))")
                i = bi
            } else { out.append(s[i]); i += 1 }
        }
        return out.toString()
    }

    /** 从 from 处读取 {…} 的内容，支持嵌套；返回 (content, nextPos)。 */
    private fun readBrace(s: String, from: Int): Pair<String, Int>? {
        // Counts nesting depth. For s = "{a{b}}c" and from = 0 it returns ("a{b}", 6). An unclosed
        // brace returns null.
        if (from >= s.length || s[from] != '{') return null
        var depth = 1
        var j = from + 1
        val start = j
        while (j < s.length && depth > 0) {
            when (s[j]) {
                '{' -> depth++
                '}' -> depth--
            }
            if (depth == 0) break
            j++
        }
        if (depth != 0) return null
        return s.substring(start, j) to (j + 1)
    }

    /** 在合法位置插入隐式乘号。不跨函数名边界（ln/log/sin/... 视作单一 token）。 */
    private fun insertImplicitMul(s: String): String {
        val out = StringBuilder()
        // "2x" becomes "2*x", "x2" becomes "x*2", ")(" becomes ")*(" and "2(x+1)" becomes
        // "2*(x+1)". Adjacent letters or adjacent digits are never split, so "sin" and "12" stay
        // whole. No '*' is placed next to a '|', and a space between operands blocks insertion.
        for (i in s.indices) {
            val c = s[i]
            if (i > 0) {
                val p = s[i - 1]
                // 仅在「及其后/前均为变量/数字/)/|」且都不是函数名的一部分时插 *
                val bothLetters = (p.isLetter() && c.isLetter())
                val bothDigit = (p.isDigit() && c.isDigit())
                // 括号作为函数调用 log( 、sin( 等：前面是函数名 + 当前是 ( → 不插 *
                val paren = (c == '(' && isFunctionNameAt(s, i - 1))
                val absBar = (p == '|' || c == '|')
                val pooled = bothDigit || bothLetters || paren || absBar
                // p/c 均处于操作数上下文时才插
                val pok = p.isLetterOrDigit() || p == ')' || p == '|'
                val cok = c.isLetterOrDigit() || c == '(' || c == '|'
                if (pok && cok && !pooled) { out.append('*') }
            }
            out.append(c)
        }
        return out.toString()
    }

    /**
     * Compares case-insensitively against each name in FUNC_NAMES. It is true when the text ending
     * at pos is one of them; for "xsin(" at the 'n' it matches "sin", so the '(' counts as a call.
     */
    private fun isFunctionNameAt(s: String, pos: Int): Boolean {
        // 检查是否有函数名（忽略大小写）恰好以 s[pos] 结尾
        if (pos < 0 || !s[pos].isLetter()) return false
        for (name in FUNC_NAMES) {
            if (pos - name.length + 1 >= 0 && s.regionMatches(pos - name.length + 1, name, 0, name.length, true)) {
                return true
            }
        }
        return false
    }

    // ===== AST =====

    private fun interface ExprNode { fun eval(x: Float): Float }

    /**
     * A zero exponent returns 1 before any other check. Positive bases go through Math.pow in
     * double. A negative base with an exponent within 1e-6 of an integer is multiplied out, so
     * (-2)^3 = -8 and (-2)^-2 = 0.25. A non-integer exponent gives NaN, as with (-8)^(1/3).
     */
    private fun powf(a: Float, b: Float): Float {
        // 极简幂：对负底+非整数功率返回 NaN
        if (b == 0f) return 1f
        // 0^-1 gives positive infinity and 0^2 gives 0.
        if (a == 0f) return if (b < 0f) Float.POSITIVE_INFINITY else 0f
        val ib = b.toInt()
        val isInt = kotlin.math.abs(b - ib) < 1e-6f
        if (a < 0f) {
            if (!isInt) return Float.NaN
            // 负底整数幂：逐次相乘（次数上限 64）
            var r = 1f; val abs = kotlin.math.abs(ib).coerceAtMost(64)
            for (k in 0 until abs) r *= a
            return if (ib < 0) 1f / r else r
        }
        return Math.pow(a.toDouble(), b.toDouble()).toFloat()
    }

    /**
     * pos is the shared cursor that every parse level advances. peek and atEnd skip whitespace
     * first, so spaces between tokens are ignored.
     */
    private class ExprParser(private val src: String) {
        private var pos = 0
        fun atEnd(): Boolean { skipWs(); return pos >= src.length }
        private fun skipWs(): Int { while (pos < src.length && src[pos].isWhitespace()) pos++; return pos }
        private fun peek(): Char? { skipWs(); return if (pos < src.length) src[pos] else null }

        fun parse(): ExprNode = parseAdd()

        /**
         * Folds left to right, so "5-2-1" is (5-2)-1 = 2.
         */
        private fun parseAdd(): ExprNode {
            var left = parseMul()
            while (true) {
                skipWs()
                val op = peek() ?: break
                if (op != '+' && op != '-') break
                pos++
                val right = parseMul()
                // left and right are copied into vals before capture because left is reassigned on
                // each pass. A closure holding the var itself would see the new node and call
                // itself.
                left = if (op == '+') {
                    val l = left; val r = right; ExprNode { x -> l.eval(x) + r.eval(x) }
                } else {
                    val l = left; val r = right; ExprNode { x -> l.eval(x) - r.eval(x) }
                }
            }
            return left
        }

        private fun parseMul(): ExprNode {
            var left = parsePow()
            while (true) {
                skipWs()
                val op = peek() ?: break
                // Division by zero yields infinity or NaN rather than an exception. '%' is Float
                // rem, whose sign follows the dividend: -7 % 3 = -1.
                if (op != '*' && op != '/' && op != '%') break
                pos++
                val right = parsePow()
                left = when (op) {
                    '*' -> { val l = left; val r = right; ExprNode { x -> l.eval(x) * r.eval(x) } }
                    '/' -> { val l = left; val r = right; ExprNode { x -> l.eval(x) / r.eval(x) } }
                    else -> { val l = left; val r = right; ExprNode { x -> l.eval(x) % r.eval(x) } }
                }
            }
            return left
        }

        private fun parsePow(): ExprNode {
            // 右结合：x^2^3 = x^(2^3)
            val base = parseUnary()
            skipWs()
            // The exponent is parsed by recursing into parsePow, so 2^3^2 = 2^9 = 512.
            if (peek() == '^') {
                pos++
                val exp = parsePow()
                return ExprNode { x -> powf(base.eval(x), exp.eval(x)) }
            }
            return base
        }

        /**
         * A leading '+' is skipped and parsing recurses, so "+x" is x, while "--x" negates twice.
         */
        private fun parseUnary(): ExprNode {
            skipWs()
            // Unary minus binds looser than ^, so -x^2 is -(x^2), which gives -9 at x = 3. 2^-1
            // still parses and gives 0.5.
            return when (peek()) {
                '-' -> { pos++; val u = parsePow(); ExprNode { x -> -u.eval(x) } }
                '+' -> { pos++; parseUnary() }
                else -> parseAtom()
            }
        }

        /**
         * Every error() throws IllegalStateException, which compileExpr turns into null.
         */
        private fun parseAtom(): ExprNode {
            skipWs()
            val c = peek() ?: error("表达式意外结束")
            return when {
                c == '(' -> {
                    pos++
                    val e = parseAdd(); skipWs()
                    if (peek() != ')') error("缺少右括号"); pos++; e
                }
                c == '|' -> {
                    pos++; val e = parseAdd(); skipWs()
                    // The closing bar is optional, so "|x-1" reads as the absolute value of x-1.
                    if (peek() == '|') pos++; ExprNode { x -> kotlin.math.abs(e.eval(x)) }
                }
                c.isDigit() || c == '.' -> {
                    val start = pos
                    // Dots are scanned freely, so "1.2.3" is consumed whole, fails toFloatOrNull
                    // and raises an error.
                    while (pos < src.length && (src[pos].isDigit() || src[pos] == '.')) pos++
                    val v = src.substring(start, pos).toFloatOrNull() ?: error("非法数字")
                    ExprNode { _ -> v }
                }
                c.isLetter() -> {
                    val start = pos
                    // Names are lowercased, so "X", "PI" and "Sin" are accepted. Digits and '_'
                    // join the name, and any name not listed raises "未知符号".
                    while (pos < src.length && (src[pos].isLetterOrDigit() || src[pos] == '_')) pos++
                    val name = src.substring(start, pos).lowercase()
                    when (name) {
                        "x" -> ExprNode { x -> x }
                        "pi" -> ExprNode { _ -> Math.PI.toFloat() }
                        "e" -> ExprNode { _ -> Math.E.toFloat() }
                        in FUNC_NAMES -> {
                            skipWs()
                            // Without parentheses the argument is a power-level term, so "sin x^2"
                            // is sin(x^2) while "sin x*2" is sin(x)*2.
                            val arg = if (peek() == '(') {
                                pos++; val e = parseAdd(); skipWs()
                                if (peek() != ')') error("函数缺少右括号"); pos++; e
                            } else parsePow() // 支持 sin x 这类无括号写法
                            // Out-of-domain inputs give NaN instead of throwing: ln(0), log(-1)
                            // and sqrt(-4) are all NaN. log is base 10, so log(100) = 2.
                            ExprNode { x ->
                                val v = arg.eval(x)
                                when (name) {
                                    "sin" -> sin(v); "cos" -> cos(v); "tan" -> tan(v)
                                    "ln" -> if (v <= 0f) Float.NaN else ln(v)
                                    "log" -> if (v <= 0f) Float.NaN else log10(v)
                                    "sqrt" -> if (v < 0f) Float.NaN else sqrt(v)
                                    "abs" -> kotlin.math.abs(v)
                                    else -> exp(v) // "exp" 仅此余下
                                }
                            }
                        }
                        else -> error("未知符号 $name")
                    }
                }
                else -> error("无法解析位置 $pos")
            }
        }
    }
}
