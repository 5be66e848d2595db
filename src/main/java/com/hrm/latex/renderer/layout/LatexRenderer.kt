/*
 * Measures and draws a list of LaTeX nodes in two separate steps. measure builds a label-number
 * map from the whole node list, lays out the group, derives padding and canvas size from the font
 * size, and computes highlight rectangles only when ranges are given. It packs all of this into a
 * LatexRenderResult. draw reads only that result and paints the background, then the highlights,
 * then the content, shifting everything by the padding. Because of this, measure must run before
 * draw.
 */
package com.hrm.latex.renderer.layout

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density

import com.hrm.latex.parser.model.LatexNode
import com.hrm.latex.renderer.model.HighlightRange
import com.hrm.latex.renderer.model.RenderContext
import com.hrm.latex.renderer.utils.LayoutUtils

/**
 * LaTeX 渲染管线的统一入口。
 *
 * 将节点列表的布局计算（[measure]）与 Canvas 绘制（[draw]）封装为
 * 单一调用点。
 */
object LatexRenderer {

    /**
     * 计算节点列表的完整布局，返回包含所有绘制信息的 [LatexRenderResult]。
     *
     * @param children 节点列表
     * @param context 渲染上下文
     * @param textMeasurer 文本测量器
     * @param density 屏幕密度
     * @param highlightRanges 高亮范围列表（空列表表示无高亮）
     */
    fun measure(
        children: List<LatexNode>,
        context: RenderContext,
        textMeasurer: TextMeasurer,
        density: Density,
        highlightRanges: List<HighlightRange> = emptyList(),
        layoutMap: LayoutMap? = null,
        cache: LayoutCache? = null
    ): LatexRenderResult {
        // 清除上次遗留的布局缓存
        LayoutUtils.clearCache()

        // 基于全量公式建立标签映射后，再进入真实测量流程
        val labeledContext = context.copy(
            equationNumberingState = EquationNumberingState(
                labelToNumber = EquationNumbering.buildLabelMap(children)
            )
        )

        // The layout gets the labeled context, so every node is measured with label numbers taken
        // from the full list.
        val layout = measureGroup(
            nodes = children,
            context = labeledContext,
            measurer = textMeasurer,
            density = density,
            layoutMap = layoutMap,
            cache = cache
        )

        // The copy changed only the numbering state, so context.fontSize matches the labeled
        // context.
        val fontSizePx = density.run { context.fontSize.toPx() }

        // 内边距按字号比例计算
        val horizontalPadding = 0.15f * fontSizePx
        // Padding scales with the font size. A 20px font gives 3px on each side horizontally and
        // 2px vertically, making the canvas 6px wider and 4px taller than the layout.
        val verticalPadding = 0.1f * fontSizePx

        val canvasWidth = layout.width + horizontalPadding * 2
        val canvasHeight = layout.height + verticalPadding * 2

        // The calculator re-measures the children with the same labeled context and cache. Its
        // rectangles are relative to the layout origin, not the padded canvas.
        val highlightRects = if (highlightRanges.isEmpty()) emptyList()
        else HighlightCalculator.computeHighlightRects(
            children,
            highlightRanges,
            labeledContext,
            textMeasurer,
            density,
            layout,
            cache
        )

        return LatexRenderResult(
            layout,
            horizontalPadding,
            verticalPadding,
            canvasWidth,
            canvasHeight,
            highlightRects
        )
    }

    /**
     * 绘制 [LatexRenderResult] 到 [DrawScope] 上。
     *
     * @param backgroundColor 背景填充色（透明或 Unspecified 时跳过）
     */
    fun draw(
        scope: DrawScope,
        renderResult: LatexRenderResult,
        backgroundColor: Color = Color.Transparent
    ) = with(scope) {
        // The padding values are added to every highlight offset and to the content origin, so
        // both line up with the measured canvas.
        val hPad = renderResult.horizontalPadding
        val vPad = renderResult.verticalPadding

        // 背景填满整个画布
        if (backgroundColor != Color.Unspecified && backgroundColor != Color.Transparent) {
            // Without topLeft or size, drawRect fills the entire draw scope, including the
            // padding.
            drawRect(color = backgroundColor)
        }

        // 绘制高亮矩形（在内容之前，使其位于底层）
        for ((rect, range) in renderResult.highlightRects) {
            // Highlights are painted before the content, so the glyphs are drawn on top of them.
            drawRect(
                color = range.color,
                topLeft = Offset(rect.x + hPad, rect.y + vPad),
                size = Size(rect.width, rect.height)
            )
            // The optional border is a 1px stroke over the same rectangle, drawn after the fill.
            range.borderColor?.let { borderColor ->
                drawRect(
                    color = borderColor,
                    topLeft = Offset(rect.x + hPad, rect.y + vPad),
                    size = Size(rect.width, rect.height),
                    style = Stroke(width = 1f)
                )
            }
        }

        // 绘制公式内容
        renderResult.layout.draw(this, hPad, vPad)
    }
}
