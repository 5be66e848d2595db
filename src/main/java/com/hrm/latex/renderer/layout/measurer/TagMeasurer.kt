/*
 * Lays out an equation tag: the label is measured with measureNode at the current size and placed
 * after a left padding of 1.5 times the font size in pixels. The starred form draws the label
 * alone. The plain form draws opening and closing parentheses around the label, with all three
 * pieces aligned on a shared baseline.
 */
package com.hrm.latex.renderer.layout.measurer

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import com.hrm.latex.parser.model.LatexNode
import com.hrm.latex.renderer.layout.NodeLayout
import com.hrm.latex.renderer.model.RenderContext
import kotlin.reflect.KClass

/**
 * 方程编号标签测量器（处理 \tag{...} 和 \tag*{...}）。
 *
 * \tag 渲染为括号中的编号，\tag* 省略括号。
 */
class TagMeasurer : NodeMeasurer {

    override val handledNodeTypes: Set<KClass<out LatexNode>> = setOf(
        LatexNode.Tag::class
    )

    override fun measure(
        node: LatexNode, context: RenderContext, measurer: TextMeasurer, density: Density,
        measureNode: (LatexNode, RenderContext) -> NodeLayout,
        measureGroup: (List<LatexNode>, RenderContext) -> NodeLayout
    ): NodeLayout {
        val tag = node as LatexNode.Tag

        // \tag*{} 空内容时返回空布局
        if (tag.starred && tag.label.children().isEmpty()) {
            return NodeLayout.EMPTY
        }

        val labelLayout = measureNode(tag.label, context)

        // \tag* 不带括号
        if (tag.starred) {
            val leftPad = density.toPx(context.fontSize) * 1.5f
            val totalWidth = leftPad + labelLayout.width
            return NodeLayout(totalWidth, labelLayout.height, labelLayout.baseline) { ox, oy ->
                labelLayout.draw(this, ox + leftPad, oy)
            }
        }

        // \tag 带括号
        val openParen = measureNode(LatexNode.Text("("), context)
        val closeParen = measureNode(LatexNode.Text(")"), context)

        val paddingH = density.toPx(context.fontSize) * 1.5f

        // 括号与标签共享基线
        val baselineY = maxOf(openParen.baseline, labelLayout.baseline, closeParen.baseline)
        val totalHeight = baselineY + maxOf(
            openParen.height - openParen.baseline,
            labelLayout.height - labelLayout.baseline,
            closeParen.height - closeParen.baseline
        )
        val totalWidth = paddingH + openParen.width + labelLayout.width + closeParen.width

        return NodeLayout(totalWidth, totalHeight, baselineY) { ox, oy ->
            openParen.draw(this, ox + paddingH, oy + (baselineY - openParen.baseline))
            labelLayout.draw(this, ox + paddingH + openParen.width, oy + (baselineY - labelLayout.baseline))
            closeParen.draw(this, ox + paddingH + openParen.width + labelLayout.width,
                oy + (baselineY - closeParen.baseline))
        }
    }
}
