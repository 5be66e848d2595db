// Stand-in for the part of the com.hrm.latex renderer library that is not served: the node tree
// that the stand-in parser builds and the given measurers read.
package com.hrm.latex.parser.model

/** Half-open range [start, end) of source characters. */
data class SourceRange(val start: Int, val end: Int) {
    val length: Int get() = end - start
}

sealed class LatexNode {
    /** Where the node came from in the source; the parser sets it. Not part of equality. */
    var sourceRange: SourceRange? = null

    open fun children(): List<LatexNode> = emptyList()

    data class Document(val children: List<LatexNode>) : LatexNode() {
        override fun children() = children
    }
    data class Group(val children: List<LatexNode>, val range: SourceRange? = null) : LatexNode() {
        init { sourceRange = range }
        override fun children() = children
    }
    data class Text(val content: String) : LatexNode()
    data class TextMode(val text: String) : LatexNode()
    data class Symbol(val symbol: String, val unicode: String) : LatexNode()
    data class Operator(val op: String) : LatexNode()
    /** Widths in em. */
    data class Space(val em: Float) : LatexNode()
    data class HSpace(val em: Float) : LatexNode()
    data class Superscript(val base: LatexNode, val exponent: LatexNode) : LatexNode() {
        override fun children() = listOf(base, exponent)
    }
    data class Subscript(val base: LatexNode, val index: LatexNode) : LatexNode() {
        override fun children() = listOf(base, index)
    }
    data class Fraction(val numerator: LatexNode, val denominator: LatexNode) : LatexNode() {
        override fun children() = listOf(numerator, denominator)
    }
    data class Root(val content: LatexNode, val index: LatexNode?) : LatexNode() {
        override fun children() = listOfNotNull(index, content)
    }
    data class Binomial(val top: LatexNode, val bottom: LatexNode) : LatexNode() {
        override fun children() = listOf(top, bottom)
    }
    data class BigOperator(val op: String) : LatexNode()
    data class Style(val content: List<LatexNode>, val style: String) : LatexNode() {
        override fun children() = content
    }
    data class MathClass(val content: List<LatexNode>, val mathClass: String) : LatexNode() {
        override fun children() = content
    }
    data class Color(val content: List<LatexNode>, val color: String) : LatexNode() {
        override fun children() = content
    }
    data class FontSize(val content: List<LatexNode>, val size: String) : LatexNode() {
        override fun children() = content
    }
    data class Hyperlink(val url: String, val body: List<LatexNode>) : LatexNode() {
        override fun children() = body
    }
    data class Delimited(val left: String, val content: List<LatexNode>, val right: String) : LatexNode() {
        override fun children() = content
    }
    /** [accent] is a combining mark, e.g. U+0304 for \bar. */
    data class Accent(val base: LatexNode, val accent: String) : LatexNode() {
        override fun children() = listOf(base)
    }
    /** Rows of cells, each cell a Group; [env] is the environment name (pmatrix, cases, ...). */
    data class Matrix(val rows: List<List<LatexNode>>, val env: String) : LatexNode() {
        override fun children() = rows.flatten()
    }
    data class Boxed(val content: List<LatexNode>) : LatexNode() {
        override fun children() = content
    }
    data class Stack(val base: LatexNode, val above: LatexNode?, val below: LatexNode?) : LatexNode() {
        override fun children() = listOfNotNull(above, base, below)
    }
    data class Substack(val rows: List<List<LatexNode>>) : LatexNode() {
        override fun children() = rows.flatten()
    }
    data class Tag(val label: LatexNode, val starred: Boolean) : LatexNode() {
        override fun children() = listOf(label)
    }
}
