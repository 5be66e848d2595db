/*
 * Turns highlight ranges into pixel rectangles on the group canvas. It re-measures every child and
 * rebuilds the horizontal placement that the class comment ties to GroupLayout: widths plus
 * automatic spacing give a cumulative x offset for each child. A range then maps either to a span
 * of child indices or to every child whose text contains its pattern. The rectangles have no
 * padding added; LatexRenderer.draw adds the padding when it paints them.
 */
package com.hrm.latex.renderer.layout

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density

import com.hrm.latex.parser.model.LatexNode
import com.hrm.latex.renderer.model.HighlightRange
import com.hrm.latex.renderer.model.MathStyle
import com.hrm.latex.renderer.model.RenderContext
import com.hrm.latex.renderer.utils.MathSpacing

/**
 * 公式高亮范围的像素矩形计算器
 *
 * 按照 [GroupLayout] 的水平布局逻辑来计算每个节点的 x 偏移，
 * 从而推算出当前 [HighlightRange] 在 MathGroup 画布上的像素矩形。
 */
internal object HighlightCalculator {

    /**
     * 计算所有高亮范围对应的像素矩形列表
     *
     * @param children 节点列表
     * @param ranges 高亮范围列表
     * @param context 渲染上下文
     * @param measurer 文本测量器
     * @param density 屏幕密度
     * @param groupLayout 整体布局结果
     * @param cache 布局缓存（可为空）
     * @return 高亮矩形列表，每项为 (矩形, 对应范围) 对
     */
    fun computeHighlightRects(
        children: List<LatexNode>,
        ranges: List<HighlightRange>,
        context: RenderContext,
        measurer: TextMeasurer,
        density: Density,
        groupLayout: NodeLayout,
        cache: LayoutCache? = null
    ): List<Pair<HighlightRect, HighlightRange>> {
        // The early return also protects the coerceIn(0, children.size - 1) calls below, which
        // would throw when the upper bound is -1.
        if (children.isEmpty()) return emptyList()

        // 预测量每个节点
        val layouts = children.map { measureNode(it, context, measurer, density, cache) }

        // MathSpacing results are scaled by this value, so they act as multiples of the font size.
        // For example, 0.25 at a 16px font gives 4px.
        val fontSizePx = density.run { context.fontSize.toPx() }

        // 计算最大上方高度（与 GroupLayout.measure 一致）
        var maxBaseline = 0f
        var maxDescent = 0f
        // maxBaseline becomes the tallest extent above the baseline among the children. Pattern
        // rectangles use it as the shared baseline line.
        for (layout in layouts) {
            val above = layout.baseline
            val below = layout.height - layout.baseline
            if (above > maxBaseline) maxBaseline = above
            if (below > maxDescent) maxDescent = below
        }

        // The compact flag is passed to spaceBetween, so script and scriptscript styles get their
        // own spacing.
        val isCompact = context.mathStyle == MathStyle.SCRIPT
                || context.mathStyle == MathStyle.SCRIPT_SCRIPT

        // 相邻节点之间的间距（与 GroupLayout 保持一致）
        val spaceAfter = FloatArray(children.size) { 0f }

        // 计算无 Space/HSpace 节点的间距
        for (i in 0 until children.size - 1) {
            val node = children[i]
            val nextNode = children[i + 1]
            // A pair that touches an explicit Space or HSpace gets no automatic spacing, because
            // that node supplies its own width. The last slot of spaceAfter always stays 0.
            if (node !is LatexNode.Space && nextNode !is LatexNode.Space
                && node !is LatexNode.HSpace && nextNode !is LatexNode.HSpace) {
                val left = MathSpacing.classifyNode(node)
                val right = MathSpacing.classifyNode(nextNode)
                val spacing = MathSpacing.spaceBetween(left, right, isCompact)
                spaceAfter[i] = spacing * fontSizePx
            }
        }

        // 计算每个节点的水平偏移
        val offsets = FloatArray(children.size)
        var xOffset = 0f
        // Offsets are running sums. With widths 10, 8 and 12 and spacings 2 and 3, the offsets are
        // 0, 12 and 23, and the total width is 35.
        for (index in children.indices) {
            offsets[index] = xOffset
            xOffset += layouts[index].width
            if (index < children.size - 1) {
                xOffset += spaceAfter[index]
            }
        }

        val result = mutableListOf<Pair<HighlightRect, HighlightRange>>()
        for (range in ranges) {
            val indices = range.nodeIndices
            if (indices != null) {
                // Out-of-range indices are clamped instead of rejected. With 5 children, the range
                // 2..9 covers children 2 through 4.
                val first = indices.first.coerceIn(0, children.size - 1)
                val last = indices.last.coerceIn(0, children.size - 1)
                val left = offsets[first]
                // The rectangle runs from the left edge of the first child to the right edge of
                // the last, including the spacing between them. It uses y = 0 and the full group
                // height.
                val right = offsets[last] + layouts[last].width
                result.add(
                    HighlightRect(
                        x = left,
                        y = 0f,
                        width = right - left,
                        height = groupLayout.height
                    ) to range
                )
                // When nodeIndices is set, the pattern of that same range is ignored.
                continue
            }

            val text = range.pattern
            if (text != null) {
                // 每个包含 pattern 的子节点各生成一个矩形，按基线对齐
                for (i in children.indices) {
                    if (nodeContainsText(children[i], text)) {
                        // Each matching top-level child gets its own rectangle, and the rectangles
                        // are not merged. Setting y to maxBaseline minus the child's baseline
                        // aligns the baselines: with maxBaseline 14 and a child baseline of 10, y
                        // is 4.
                        result.add(
                            HighlightRect(
                                x = offsets[i],
                                y = maxBaseline - layouts[i].baseline,
                                width = layouts[i].width,
                                height = layouts[i].height
                            ) to range
                        )
                    }
                }
            }
        }

        return result
    }

    /** 递归判断节点是否包含指定文本（Text 类型节点或其子节点） */
    private fun nodeContainsText(node: LatexNode, text: String): Boolean {
        // This is a case-sensitive substring search through the listed node kinds. A Symbol
        // matches on either its name or its unicode form. Any other node kind returns false, so
        // text inside it is never found.
        return when (node) {
            is LatexNode.Text -> node.content.contains(text)
            is LatexNode.Group -> node.children.any { nodeContainsText(it, text) }
            is LatexNode.Symbol -> node.symbol.contains(text) || node.unicode.contains(text)
            is LatexNode.Operator -> node.op.contains(text)
            is LatexNode.TextMode -> node.text.contains(text)
            is LatexNode.Superscript -> nodeContainsText(node.base, text) || nodeContainsText(node.exponent, text)
            is LatexNode.Subscript -> nodeContainsText(node.base, text) || nodeContainsText(node.index, text)
            is LatexNode.Fraction -> nodeContainsText(node.numerator, text) || nodeContainsText(node.denominator, text)
            is LatexNode.Style -> node.content.any { nodeContainsText(it, text) }
            is LatexNode.MathClass -> node.content.any { nodeContainsText(it, text) }
            is LatexNode.Color -> node.content.any { nodeContainsText(it, text) }
            is LatexNode.FontSize -> node.content.any { nodeContainsText(it, text) }
            else -> false
        }
    }
}
