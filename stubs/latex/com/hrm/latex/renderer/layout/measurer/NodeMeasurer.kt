// Stand-in for the part of the com.hrm.latex renderer library that is not served: the measurer
// interface and the measurers MeasurerRegistry lists beside the given four. Drawing is text: each
// node that is not a plain container is drawn as its readable text (AccessibilityVisitor).
package com.hrm.latex.renderer.layout.measurer

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import com.hrm.latex.parser.model.LatexNode
import com.hrm.latex.parser.visitor.AccessibilityVisitor
import com.hrm.latex.renderer.layout.NodeLayout
import com.hrm.latex.renderer.model.RenderContext
import com.hrm.latex.renderer.utils.LayoutUtils
import kotlin.reflect.KClass

/**
 * Each measurer declares the node classes it handles. The text-based measurers measure the node's
 * readable string as one run through LayoutUtils.measureText, so a fraction or matrix takes the
 * size of its one-line text. TextContentMeasurer lays containers out as a row through the
 * measureGroup callback. It gives spaces their em width times the font size, with zero height.
 * When a Color node names a colour that Android cannot parse, it keeps the context colour.
 */
interface NodeMeasurer {
    val handledNodeTypes: Set<KClass<out LatexNode>>

    fun measure(
        node: LatexNode,
        context: RenderContext,
        measurer: TextMeasurer,
        density: Density,
        measureNode: (LatexNode, RenderContext) -> NodeLayout,
        measureGroup: (List<LatexNode>, RenderContext) -> NodeLayout,
    ): NodeLayout
}

internal fun Density.toPx(size: TextUnit): Float = size.toPx()

/** Draws the node's readable text. */
open class ReadableTextMeasurer(override val handledNodeTypes: Set<KClass<out LatexNode>>) : NodeMeasurer {
    override fun measure(
        node: LatexNode, context: RenderContext, measurer: TextMeasurer, density: Density,
        measureNode: (LatexNode, RenderContext) -> NodeLayout,
        measureGroup: (List<LatexNode>, RenderContext) -> NodeLayout,
    ): NodeLayout = LayoutUtils.measureText(AccessibilityVisitor.describe(node), context, measurer)
}

/** Text and symbols as text; spaces as gaps; containers as a row of their children. */
class TextContentMeasurer : ReadableTextMeasurer(
    setOf(
        LatexNode.Text::class, LatexNode.TextMode::class, LatexNode.Symbol::class, LatexNode.Operator::class,
        LatexNode.Space::class, LatexNode.HSpace::class, LatexNode.Group::class, LatexNode.Style::class,
        LatexNode.MathClass::class, LatexNode.Color::class, LatexNode.FontSize::class, LatexNode.Hyperlink::class,
    )
) {
    override fun measure(
        node: LatexNode, context: RenderContext, measurer: TextMeasurer, density: Density,
        measureNode: (LatexNode, RenderContext) -> NodeLayout,
        measureGroup: (List<LatexNode>, RenderContext) -> NodeLayout,
    ): NodeLayout = when (node) {
        is LatexNode.Space -> NodeLayout(node.em * density.toPx(context.fontSize), 0f, 0f) { _, _ -> }
        is LatexNode.HSpace -> NodeLayout(node.em * density.toPx(context.fontSize), 0f, 0f) { _, _ -> }
        is LatexNode.Group -> measureGroup(node.children, context)
        is LatexNode.Style -> measureGroup(node.content, context)
        is LatexNode.MathClass -> measureGroup(node.content, context)
        is LatexNode.FontSize -> measureGroup(node.content, context)
        is LatexNode.Color -> measureGroup(node.content, context.copy(color = parseColor(node.color) ?: context.color))
        is LatexNode.Hyperlink -> if (node.body.isEmpty()) super.measure(node, context, measurer, density, measureNode, measureGroup)
            else measureGroup(node.body, context)
        else -> super.measure(node, context, measurer, density, measureNode, measureGroup)
    }

    private fun parseColor(name: String): Color? =
        runCatching { Color(android.graphics.Color.parseColor(name.trim())) }.getOrNull()
}

class FractionMeasurer : ReadableTextMeasurer(setOf(LatexNode.Fraction::class))
class RootMeasurer : ReadableTextMeasurer(setOf(LatexNode.Root::class))
class ScriptMeasurer : ReadableTextMeasurer(setOf(LatexNode.Superscript::class, LatexNode.Subscript::class))
class BigOperatorMeasurer : ReadableTextMeasurer(setOf(LatexNode.BigOperator::class))
class MatrixMeasurer : ReadableTextMeasurer(setOf(LatexNode.Matrix::class))
class AccentMeasurer : ReadableTextMeasurer(setOf(LatexNode.Accent::class))
class DelimiterMeasurer : ReadableTextMeasurer(setOf(LatexNode.Delimited::class))
class BoxedPhantomMeasurer : ReadableTextMeasurer(setOf(LatexNode.Boxed::class))

// The stand-in parser makes no extensible-arrow, negation, reference or sideset/tensor nodes.
class ExtensibleArrowMeasurer : ReadableTextMeasurer(emptySet())
class NegationMeasurer : ReadableTextMeasurer(emptySet())
class RefMeasurer : ReadableTextMeasurer(emptySet())
class SideSetTensorMeasurer : ReadableTextMeasurer(emptySet())
