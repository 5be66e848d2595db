/*
 * Lays out a substack as centered rows, each measured with measureGroup in a context shrunk by
 * 0.7. Rows are stacked top to bottom with a gap of 15% of the shrunk font size between them. Row
 * tops are recorded during measurement and reused by the draw lambda.
 */
package com.hrm.latex.renderer.layout.measurer

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import com.hrm.latex.parser.model.LatexNode
import com.hrm.latex.renderer.layout.NodeLayout
import com.hrm.latex.renderer.model.RenderContext
import com.hrm.latex.renderer.model.shrink
import kotlin.reflect.KClass

/**
 * 下标堆叠测量器（处理 \substack{...}）。
 *
 * 以 0.7 缩放渲染各行，按行间距堆叠并水平居中。
 */
class SubstackMeasurer : NodeMeasurer {

    override val handledNodeTypes: Set<KClass<out LatexNode>> = setOf(
        LatexNode.Substack::class
    )

    override fun measure(
        node: LatexNode, context: RenderContext, measurer: TextMeasurer, density: Density,
        measureNode: (LatexNode, RenderContext) -> NodeLayout,
        measureGroup: (List<LatexNode>, RenderContext) -> NodeLayout
    ): NodeLayout {
        val substack = node as LatexNode.Substack
        // Returning early also keeps maxOf below from throwing on an empty list.
        if (substack.rows.isEmpty()) {
            return NodeLayout.EMPTY
        }

        // 下标堆叠使用更小的字号
        val smallContext = context.shrink(0.7f)

        val rowLayouts = substack.rows.map { row ->
            measureGroup(row, smallContext)
        }

        val maxWidth = rowLayouts.maxOf { it.width }
        val smallFontSizePx = density.toPx(smallContext.fontSize)
        val rowGap = smallFontSizePx * 0.15f

        // 计算总高度和行偏移
        val rowOffsets = mutableListOf<Float>()
        var totalHeight = 0f
        // Each row's top is the running height. For example, heights 10 and 12 with gap 2 give
        // offsets 0 and 12, and the total of 26 minus the trailing gap is 24.
        rowLayouts.forEach { layout ->
            rowOffsets.add(totalHeight)
            totalHeight += layout.height + rowGap
        }
        if (rowOffsets.isNotEmpty()) totalHeight -= rowGap

        // The baseline is the block's vertical middle, not any row's own baseline.
        val baselineY = totalHeight / 2f

        return NodeLayout(maxWidth, totalHeight, baselineY) { ox, oy ->
            for ((i, layout) in rowLayouts.withIndex()) {
                val offsetX = (maxWidth - layout.width) / 2f
                layout.draw(this, ox + offsetX, oy + rowOffsets[i])
            }
        }
    }
}
