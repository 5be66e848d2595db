/*
 * Evaluates arithmetic strings offline with a recursive-descent parser whose precedence levels
 * call one another from lowest to highest. eval turns any thrown error into null, and format also
 * rejects NaN and infinities before rendering through pretty. Each Parser holds one cursor over
 * one string and advances strictly left to right, so it is used once per input.
 */
package com.brasania.rescuer.domain

import kotlin.math.E
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * 本地算式引擎：纯离线数值计算。支持 + - * / ^ 括号、√、π、e 及若干函数。
 *
 * 解析失败返回 null，绝不抛异常到平面层。
 */
object Calc {

    /** 尝试计算；无法解析则返回 null。 */
    fun eval(input: String): Double? = try {
        Parser(input).parse()
    } catch (_: Throwable) {
        null
    }

    /** 人类可读的结果：整数不带 .0，小数最多 6 位；NaN/无穷返回 null。 */
    fun format(input: String): String? {
        val v = eval(input) ?: return null
        // For example, ln(0) yields -Infinity and sqrt(-1) yields NaN, so both give null here.
        if (v.isNaN() || v.isInfinite()) return null
        return pretty(v)
    }

    /**
     * Rounds to 6 decimals, then drops ".0" for whole values; for example, 0.1+0.2 becomes 0.3 and
     * 4/2 becomes "2". Values beyond the Long range fail the equality check because toLong clamps,
     * so 1e20 prints as "1.0E20".
     */
    fun pretty(v: Double): String {
        // floor(x + 0.5) rounds half up like Math.round, without its clamp to the Long range.
        val rounded = Math.floor(v * 1_000_000.0 + 0.5) / 1_000_000.0
        return if (rounded == rounded.toLong().toDouble()) rounded.toLong().toString()
        else rounded.toString()
    }

    /** 递归下降解析器：expr→term→unary→power→atom。 */
    private class Parser(private val s: String) {
        private var i = 0

        fun parse(): Double {
            val r = expr()
            skipSpace()
            // Any unconsumed text makes the whole input invalid; for example, "2 3" stops after 2
            // because there is no implicit multiplication.
            require(i == s.length) { "" + s.substring(i) }
            return r
        }

        private fun expr(): Double {
            var r = term()
            // The loop makes + and - left-associative, so "8-3-2" gives 3.
            while (true) {
                skipSpace()
                when {
                    eat('+') -> r += term()
                    eat('-') -> r -= term()
                    else -> return r
                }
            }
        }

        private fun term(): Double {
            var r = unary()
            while (true) {
                skipSpace()
                when {
                    eat('*') || eat('×') -> r *= unary()
                    eat('/') || eat('÷') -> {
                        val d = unary()
                        // Division by zero throws instead of producing Infinity, so "1/0"
                        // evaluates to null.
                        require(d != 0.0) { "" }
                        r /= d
                    }
                    else -> return r
                }
            }
        }

        private fun unary(): Double {
            skipSpace()
            return when {
                // unary sits above power, so "-2^2" gives -4, not 4.
                eat('-') -> -unary()
                eat('+') -> unary()
                else -> power()
            }
        }

        private fun power(): Double {
            val base = atom()
            skipSpace()
            // The exponent is parsed by unary, which makes ^ right-associative and lets it carry a
            // sign: "2^3^2" is 512 and "2^-1" is 0.5.
            return if (eat('^')) base.pow(unary()) else base
        }

        private fun atom(): Double {
            skipSpace()
            // Empty input or a trailing operator such as "3+" fails here.
            require(i < s.length) { "表达式不完整" }
            when {
                eat('(') -> {
                    val r = expr()
                    skipSpace()
                    require(eat(')')) { "" }
                    return r
                }
                // √ takes a single atom, so "√4*2" is 4, and "√-4" fails because an atom cannot
                // start with '-'.
                eat('√') -> return sqrt(atom())
                eat('π') -> return PI
            }
            // 函数名
            val name = listOf("sqrt", "sin", "cos", "tan", "ln", "lg")
                .firstOrNull { s.startsWith(it, i) }
            // The function argument is one atom, in radians for the trig functions, so "sqrt 9+1"
            // gives 4 and "sin" needs parentheses around any compound argument.
            if (name != null) {
                i += name.length
                val arg = atom()
                return when (name) {
                    "sqrt" -> sqrt(arg)
                    "sin" -> sin(arg)
                    "cos" -> cos(arg)
                    "tan" -> tan(arg)
                    "ln" -> ln(arg)
                    "lg" -> log10(arg)
                    else -> error(name)
                }
            }
            // 数字
            if (s[i].isDigit() || s[i] == '.') {
                val start = i
                var dot = false
                // Accepts at most one dot; in "1.2.3" the ".3" is left over and parse rejects it.
                while (i < s.length && (s[i].isDigit() || (!dot && s[i] == '.'))) {
                    if (s[i] == '.') dot = true
                    i++
                }
                return s.substring(start, i).toDouble()
            }
            // 单字母 e → 欧拉数
            if (eat('e')) return E
            error("看不懂的字符：${s[i]}")
        }

        private fun skipSpace() {
            while (i < s.length && s[i].isWhitespace()) i++
        }

        private fun eat(c: Char): Boolean {
            // eat skips whitespace itself, so it is safe to call right after any position.
            skipSpace()
            if (i < s.length && s[i] == c) {
                i++; return true
            }
            return false
        }
    }
}
