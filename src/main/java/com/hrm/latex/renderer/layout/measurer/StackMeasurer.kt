/*
 * Lays out a stack node as one column of centered parts: the base at the context's size, with
 * optional above and below parts measured in a context shrunk by 0.7. measure first flattens
 * nested stacks and single-child groups through unwrapSingleGroup and merge. It then measures each
 * part with the measureGroup callback and returns a NodeLayout whose draw lambda reuses the widths
 * and heights fixed at measure time. The column is as wide as the widest part.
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
 * 堆叠上下限测量器。
 *
 * 基础表达式大号居中，上下标号小号居中。
 *
 * 支持多层嵌套 Stack，递归剥离后
 * 把所有 above/below 按层序累积为一个组合 above/below，然后统一以 0.7 缩放渲染。
 */
class StackMeasurer : NodeMeasurer {

    override val handledNodeTypes: Set<KClass<out LatexNode>> = setOf(
        LatexNode.Stack::class
    )

    override fun measure(
        node: LatexNode, context: RenderContext, measurer: TextMeasurer, density: Density,
        measureNode: (LatexNode, RenderContext) -> NodeLayout,
        measureGroup: (List<LatexNode>, RenderContext) -> NodeLayout
    ): NodeLayout {
        // Any node that is not a Stack makes this cast throw ClassCastException.
        val stack = node as LatexNode.Stack

        // 递归剥离嵌套 Stack：把每一层的 above/below 合并为组合 above/below，
        // 最终 base 是剥离过单体 Group 的非 Stack 节点。
        var base: LatexNode = unwrapSingleGroup(stack.base)
        var above: LatexNode? = stack.above?.let { unwrapSingleGroup(it) }
        var below: LatexNode? = stack.below?.let { unwrapSingleGroup(it) }
        // Each pass peels one stack level, and the outer part comes first in the merged Group. So
        // an outer stack with above a1, whose base is a stack with above a2 over x, yields above
        // Group([a1, a2]) and base x.
        while (base is LatexNode.Stack) {
            above = merge(above, base.above?.let { unwrapSingleGroup(it) })
            below = merge(below, base.below?.let { unwrapSingleGroup(it) })
            base = unwrapSingleGroup(base.base)
        }

        // 基础表达式正常大号
        val baseLayout = measureGroup(listOf(base), context)
        // 上下标号小号居中
        val smallContext = context.shrink(0.7f)
        val aboveLayout = above?.let { measureGroup(listOf(it), smallContext) }
        val belowLayout = below?.let { measureGroup(listOf(it), smallContext) }
        val maxWidth = maxOf(baseLayout.width, maxOf(aboveLayout?.width ?: 0f, belowLayout?.width ?: 0f))
        // The gap is 8% of the font size in pixels and is added only on sides that have a part. At
        // 20px, a 10px-high above part gives aboveHeight 11.6, and a base with baseline 15 puts
        // the overall baseline at 26.6.
        val gap = density.toPx(context.fontSize) * 0.08f
        val aboveHeight = if (aboveLayout != null) aboveLayout.height + gap else 0f
        val belowHeight = if (belowLayout != null) belowLayout.height + gap else 0f
        val totalHeight = aboveHeight + baseLayout.height + belowHeight

        val baselineY = aboveHeight + baseLayout.baseline
        return NodeLayout(maxWidth, totalHeight, baselineY) { ox, oy ->
            val baseOffsetX = (maxWidth - baseLayout.width) / 2f
            baseLayout.draw(this, ox + baseOffsetX, oy + aboveHeight)
            aboveLayout?.let {
                val aboveOffsetX = (maxWidth - it.width) / 2f
                it.draw(this, ox + aboveOffsetX, oy)
            }
            belowLayout?.let {
                val belowOffsetX = (maxWidth - it.width) / 2f
                // The below part starts one gap under the base's bottom edge, matching the
                // belowHeight term in totalHeight.
                it.draw(this, ox + belowOffsetX, oy + aboveHeight + baseLayout.height + gap)
            }
        }
    }

    /** 反复剥离单子节点组，如 [ Group([Group([x])]) ] → x */
    private fun unwrapSingleGroup(node: LatexNode): LatexNode {
        var n: LatexNode = node
        while (n is LatexNode.Group && n.children.size == 1) {
            n = n.children[0]
        }
        return n
    }

    /** 合并两个可选节点：都非 null 时返回 Group 包裹；一个 null 时原样返回；都 null 返回 null。 */
    private fun merge(a: LatexNode?, b: LatexNode?): LatexNode? = when {
        a == null -> b
        b == null -> a
        else -> LatexNode.Group(listOf(a, b))
    }
}
