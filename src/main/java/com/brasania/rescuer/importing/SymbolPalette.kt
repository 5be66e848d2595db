/*
 * Keeps a fixed list of formula symbols, each pairing a short label with a LaTeX snippet. The list
 * is built once, when the object is first accessed.
 */
package com.brasania.rescuer.importing

/** 公式符号面板：常用 LaTeX 符号列表。 */
object SymbolPalette {
    data class Symbol(val label: String, val latex: String)

    /**
     * Several snippets keep empty brace groups, such as \frac{}{} and \int_{}^{}. The matrix entry
     * is an empty 2x2 pmatrix.
     */
    val symbols: List<Symbol> = listOf(
        Symbol("分式", "\\frac{}{}"),
        Symbol("根号", "\\sqrt{}"),
        Symbol("平方", "^{2}"),
        Symbol("下标", "_{1}"),
        Symbol("积分", "\\int_{}^{}"),
        Symbol("定积分", "\\int_{0}^{1}"),
        Symbol("求和", "\\sum_{}^{}"),
        Symbol("极限", "\\lim_{x \\to 0}"),
        Symbol("求导", "\\frac{d}{dx}"),
        Symbol("偏导", "\\frac{\\partial}{\\partial x}"),
        Symbol("π", "\\pi"),
        Symbol("∞", "\\infty"),
        Symbol("→", "\\to"),
        Symbol("≤", "\\le"),
        Symbol("≥", "\\ge"),
        Symbol("≠", "\\ne"),
        Symbol("·", "\\cdot"),
        Symbol("α", "\\alpha"),
        Symbol("θ", "\\theta"),
        Symbol("绝对值", "|x|"),
        Symbol("矩阵", "\\begin{pmatrix} & \\\\ & \\end{pmatrix}"),
    )
}
