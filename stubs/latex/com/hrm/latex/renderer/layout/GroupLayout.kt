// Stand-in for the part of the com.hrm.latex renderer library that is not served: node and group
// measuring (a row of nodes on a shared baseline, wrapped at the line width when asked), the layout
// cache, the hit-test map and the equation label map.
package com.hrm.latex.renderer.layout

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import com.hrm.latex.parser.model.LatexNode
import com.hrm.latex.parser.model.SourceRange
import com.hrm.latex.renderer.model.RenderContext
import com.hrm.latex.renderer.utils.MathSpacing

data class HighlightRect(val x: Float, val y: Float, val width: Float, val height: Float)

/** Layouts of equal nodes in equal contexts, kept across measurements. */
class LayoutCache {
    private val layouts = HashMap<Pair<LatexNode, RenderContext>, NodeLayout>()

    internal fun getOrPut(node: LatexNode, context: RenderContext, measure: () -> NodeLayout): NodeLayout =
        layouts.getOrPut(node to context, measure)
}

/** Where the top-level nodes of the last measurement were placed, relative to the content. */
class LayoutMap {
    private val entries = mutableListOf<NodeLayoutEntry>()

    internal fun add(entry: NodeLayoutEntry) {
        entries += entry
    }

    fun clear() = entries.clear()

    fun hitTest(x: Float, y: Float): NodeLayoutEntry? = entries.lastOrNull {
        x >= it.relX && x <= it.relX + it.width && y >= it.relY && y <= it.relY + it.height
    }

    fun entriesInRange(range: SourceRange): List<NodeLayoutEntry> = entries.filter { entry ->
        entry.node.sourceRange?.let { it.start < range.end && range.start < it.end } == true
    }
}

object EquationNumbering {
    /** \label keys to numbers; the stand-in parser keeps no \label, so the map is empty. */
    @Suppress("UNUSED_PARAMETER")
    fun buildLabelMap(children: List<LatexNode>): Map<String, String> = emptyMap()
}

fun measureNode(
    node: LatexNode,
    context: RenderContext,
    measurer: TextMeasurer,
    density: Density,
    cache: LayoutCache? = null,
): NodeLayout {
    val measure = {
        MeasurerRegistry.find(node)?.measure(
            node, context, measurer, density,
            { n, c -> measureNode(n, c, measurer, density, cache) },
            { nodes, c -> measureGroup(nodes, c, measurer, density, null, cache) },
        ) ?: NodeLayout.EMPTY
    }
    return cache?.getOrPut(node, context, measure) ?: measure()
}

/**
 * The nodes in a row, baselines aligned, with the math spacing between them. When the context's
 * hints ask for line breaking, the row wraps before a node that would pass the line width.
 */
fun measureGroup(
    nodes: List<LatexNode>,
    context: RenderContext,
    measurer: TextMeasurer,
    density: Density,
    layoutMap: LayoutMap? = null,
    cache: LayoutCache? = null,
): NodeLayout {
    val hints = context.layoutHints
    val wrapWidth = hints.maxLineWidth?.takeIf { hints.lineBreakingEnabled }
    val inner = context.copy(layoutHints = hints.copy(lineBreakingEnabled = false, maxLineWidth = null))
    // Big operators are measured last, with the height of what follows them.
    val measured = nodes.map { if (it is LatexNode.BigOperator) null else measureNode(it, inner, measurer, density, cache) }
    val layouts = GroupLayoutPostProcessor.fillDeferredIntegrals(nodes, measured, inner, measurer, density, cache)
    val fontSizePx = with(density) { context.fontSize.toPx() }
    val compact = context.mathStyle.isScript()

    val xs = FloatArray(nodes.size)
    val lines = mutableListOf(mutableListOf<Int>())
    var x = 0f
    for (i in nodes.indices) {
        val gap = if (i == 0) 0f else gap(nodes[i - 1], nodes[i], compact) * fontSizePx
        if (wrapWidth != null && lines.last().isNotEmpty() && x + gap + layouts[i].width > wrapWidth) {
            lines += mutableListOf<Int>()
            x = 0f
        } else {
            x += gap
        }
        xs[i] = x
        lines.last() += i
        x += layouts[i].width
    }

    val ys = FloatArray(nodes.size)
    var y = 0f
    var width = 0f
    var baseline = 0f
    lines.forEachIndexed { index, line ->
        val ascent = line.maxOfOrNull { layouts[it].baseline } ?: 0f
        val descent = line.maxOfOrNull { layouts[it].height - layouts[it].baseline } ?: 0f
        if (index == 0) baseline = ascent
        for (i in line) {
            ys[i] = y + ascent - layouts[i].baseline
            width = maxOf(width, xs[i] + layouts[i].width)
        }
        y += ascent + descent + if (index < lines.lastIndex) fontSizePx * 0.2f else 0f
    }
    nodes.forEachIndexed { i, node ->
        layoutMap?.add(NodeLayoutEntry(node, xs[i], ys[i], layouts[i].width, layouts[i].height, layouts[i].baseline))
    }
    return NodeLayout(width, y, baseline) { ox, oy ->
        for (i in nodes.indices) layouts[i].draw(this, ox + xs[i], oy + ys[i])
    }
}

/** The same gap rule as HighlightCalculator: none next to explicit spaces. */
private fun gap(left: LatexNode, right: LatexNode, compact: Boolean): Float =
    if (left is LatexNode.Space || left is LatexNode.HSpace || right is LatexNode.Space || right is LatexNode.HSpace) 0f
    else MathSpacing.spaceBetween(MathSpacing.classifyNode(left), MathSpacing.classifyNode(right), compact)
