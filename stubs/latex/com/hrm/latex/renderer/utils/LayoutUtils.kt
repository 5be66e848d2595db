// Stand-in for the part of the com.hrm.latex renderer library that is not served: layout helpers,
// math spacing, delimiters and font categories.
package com.hrm.latex.renderer.utils

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Density
import com.hrm.latex.parser.model.LatexNode
import com.hrm.latex.renderer.font.MathFontRole
import com.hrm.latex.renderer.layout.NodeLayout
import com.hrm.latex.renderer.model.RenderContext

object LayoutUtils {
    /** The stand-in keeps nothing between measurements, so there is nothing to clear. */
    fun clearCache() {}

    fun getAxisHeight(density: Density, context: RenderContext, measurer: TextMeasurer): Float {
        val fontSizePx = with(density) { context.fontSize.toPx() }
        return context.mathFontProvider?.axisHeight(fontSizePx) ?: (fontSizePx * 0.25f)
    }

    /** One line of text in the context's size, colour and roman font; baseline from its top. */
    fun measureText(text: String, context: RenderContext, measurer: TextMeasurer): NodeLayout {
        if (text.isEmpty()) return NodeLayout.EMPTY
        val style = TextStyle(
            color = context.color,
            fontSize = context.fontSize,
            fontFamily = context.mathFontProvider?.fontFamilyFor(MathFontRole.ROMAN),
        )
        val result = measurer.measure(text, style, softWrap = false, maxLines = 1)
        return NodeLayout(result.size.width.toFloat(), result.size.height.toFloat(), result.firstBaseline) { x, y ->
            drawText(result, topLeft = Offset(x, y))
        }
    }
}

object DelimiterRenderer {
    /** The delimiter drawn as text at [sizePx]. */
    fun measureScaled(delimiter: String, context: RenderContext, measurer: TextMeasurer, sizePx: Float, density: Density): NodeLayout =
        LayoutUtils.measureText(delimiter, context.copy(fontSize = with(density) { sizePx.toSp() }), measurer)
}

/** TeX's atom classes and the space (in em) between them. */
object MathSpacing {
    enum class AtomClass { ORD, OP, BIN, REL, OPEN, CLOSE, PUNCT }

    private const val BIN = "+-−±∓×÷·∗∘•∪∩∧∨∖⊕⊗⊙*"
    private const val REL = "=<>≤≥≠≈≡∼≃≅∝≪≫→←↔⇒⇐⇔↦↑↓∈∉∋⊂⊃⊆⊇∣∥⊥:"

    fun classifyNode(node: LatexNode): AtomClass {
        val text = when (node) {
            is LatexNode.BigOperator -> return AtomClass.OP
            is LatexNode.Operator -> node.op
            is LatexNode.Symbol -> node.unicode
            is LatexNode.Text -> node.content
            else -> return AtomClass.ORD
        }
        return when {
            node is LatexNode.Operator && text.length > 1 -> AtomClass.OP
            text.length != 1 -> AtomClass.ORD
            text in BIN -> AtomClass.BIN
            text in REL -> AtomClass.REL
            text in "([{⟨⌊⌈" -> AtomClass.OPEN
            text in ")]}⟩⌋⌉" -> AtomClass.CLOSE
            text in ",;" -> AtomClass.PUNCT
            else -> AtomClass.ORD
        }
    }

    /** Script styles ([compact]) get no spacing. */
    fun spaceBetween(left: AtomClass, right: AtomClass, compact: Boolean): Float = when {
        compact -> 0f
        left == AtomClass.REL || right == AtomClass.REL ->
            if (left == AtomClass.OPEN || right == AtomClass.CLOSE) 0f else 5f / 18f
        left == AtomClass.BIN || right == AtomClass.BIN ->
            if (left == AtomClass.OPEN || right == AtomClass.CLOSE || left == AtomClass.PUNCT) 0f else 4f / 18f
        left == AtomClass.PUNCT -> 3f / 18f
        left == AtomClass.OP && right == AtomClass.ORD -> 1f / 6f
        else -> 0f
    }
}

/** The font a symbol is drawn with. */
internal enum class FontCategory { MAIN, MATH, AMS }
