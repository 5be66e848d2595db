// Stand-in for the part of the com.hrm.latex renderer library that is not served: the readable
// text of a node tree, e.g. \frac{a+b}{2} -> (a+b)/2, x^2 -> x², \sqrt{x} -> √x, \alpha -> α. It is
// both the formula's accessibility label and what the stand-in measurers draw.
package com.hrm.latex.parser.visitor

import com.hrm.latex.parser.model.LatexNode

/**
 * Turns a node tree into one line of text, recursing on each node kind. Containers join their
 * children. Fraction and root parts are wrapped in parentheses unless they are one character or a
 * plain number. A script becomes Unicode super or subscript characters when every character has
 * one, and otherwise becomes ^ or _ plus the wrapped text, so x^{ab} gives x^(ab).
 */
object AccessibilityVisitor {
    fun describe(node: LatexNode): String = when (node) {
        is LatexNode.Document -> all(node.children)
        is LatexNode.Group -> all(node.children)
        is LatexNode.Text -> node.content
        is LatexNode.TextMode -> node.text
        is LatexNode.Symbol -> node.unicode
        is LatexNode.Operator -> if (node.op.length > 1) "${node.op} " else node.op
        is LatexNode.Space, is LatexNode.HSpace -> " "
        is LatexNode.Superscript -> describe(node.base) + script(describe(node.exponent), SUPERSCRIPT, "^")
        is LatexNode.Subscript -> describe(node.base) + script(describe(node.index), SUBSCRIPT, "_")
        is LatexNode.Fraction -> wrap(describe(node.numerator)) + "/" + wrap(describe(node.denominator))
        is LatexNode.Root ->
            (node.index?.let { script(describe(it), SUPERSCRIPT, "^") } ?: "") + "√" + wrap(describe(node.content))
        is LatexNode.Binomial -> "C(${describe(node.top)}, ${describe(node.bottom)})"
        is LatexNode.BigOperator -> node.op
        is LatexNode.Style -> all(node.content)
        is LatexNode.MathClass -> all(node.content)
        is LatexNode.Color -> all(node.content)
        is LatexNode.FontSize -> all(node.content)
        is LatexNode.Boxed -> all(node.content)
        is LatexNode.Hyperlink -> all(node.body).ifEmpty { node.url }
        is LatexNode.Delimited -> node.left + all(node.content) + node.right
        is LatexNode.Accent -> describe(node.base).map { "$it${node.accent}" }.joinToString("")
        is LatexNode.Matrix -> {
            val (open, close) = BRACKETS[node.env] ?: ("" to "")
            val separator = if (node.env == "cases") " " else ", "
            open + node.rows.joinToString("; ") { row -> row.joinToString(separator) { describe(it) } } + close
        }
        is LatexNode.Stack -> describe(node.base) +
            (node.above?.let { script(describe(it), SUPERSCRIPT, "^") } ?: "") +
            (node.below?.let { script(describe(it), SUBSCRIPT, "_") } ?: "")
        is LatexNode.Substack -> node.rows.joinToString(", ") { all(it) }
        is LatexNode.Tag -> if (node.starred) describe(node.label) else "(${describe(node.label)})"
    }

    private fun all(nodes: List<LatexNode>) = nodes.joinToString("") { describe(it) }

    /** Parentheses around anything longer than one character or number. */
    private fun wrap(text: String) = if (text.length <= 1 || text.all { it.isDigit() || it == '.' }) text else "($text)"

    /** Unicode super/subscript characters where each character has one, else mark + wrapped text. */
    private fun script(text: String, chars: Map<Char, Char>, mark: String) = when {
        text.isEmpty() -> ""
        text.all { it in chars } -> text.map { chars.getValue(it) }.joinToString("")
        else -> mark + wrap(text)
    }

    private val SUPERSCRIPT = "0123456789+-−=()ni′".zip("⁰¹²³⁴⁵⁶⁷⁸⁹⁺⁻⁻⁼⁽⁾ⁿⁱ′").toMap()
    private val SUBSCRIPT = "0123456789+-−=()".zip("₀₁₂₃₄₅₆₇₈₉₊₋₋₌₍₎").toMap()
    private val BRACKETS = mapOf(
        "pmatrix" to ("(" to ")"), "bmatrix" to ("[" to "]"), "vmatrix" to ("|" to "|"),
        "Bmatrix" to ("{" to "}"), "cases" to ("{ " to ""),
    )
}
