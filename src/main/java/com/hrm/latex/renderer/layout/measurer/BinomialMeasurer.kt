/*
 * Lays out a binomial: the top sits over the bottom with no rule, inside parentheses whose centre
 * is at axis height above the baseline. Children are measured in fraction-child styles. Shifts
 * come from the math font provider, or from fixed font-size ratios when there is none. A minimum
 * gap between the children is then enforced. The returned draw lambda places both delimiters and
 * both children relative to the computed baseline.
 */
package com.hrm.latex.renderer.layout.measurer

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import com.hrm.latex.parser.model.LatexNode
import com.hrm.latex.renderer.layout.NodeLayout
import com.hrm.latex.renderer.model.MathStyle
import com.hrm.latex.renderer.model.RenderContext
import com.hrm.latex.renderer.model.toFractionChildStyle
import com.hrm.latex.renderer.utils.DelimiterRenderer
import com.hrm.latex.renderer.utils.LayoutUtils
import kotlin.reflect.KClass

/** 二项式系数: {n \choose k} */
internal class BinomialMeasurer : NodeMeasurer {
    /**
     * MeasurerRegistry rejects any other measurer that lists this class too.
     */
    override val handledNodeTypes: Set<KClass<out LatexNode>> = setOf(LatexNode.Binomial::class)

    override fun measure(
        node: LatexNode,
        context: RenderContext,
        measurer: TextMeasurer,
        density: Density,
        measureNode: (LatexNode, RenderContext) -> NodeLayout,
        measureGroup: (List<LatexNode>, RenderContext) -> NodeLayout
    ): NodeLayout {
        // This is an unchecked cast. The caller must pass only Binomial nodes, or a
        // ClassCastException follows.
        val binomial = node as LatexNode.Binomial
        val cellCtx = context.toFractionChildStyle()
        val topChild = measureGroup(listOf(binomial.top), cellCtx)
        val bottomChild = measureGroup(
            listOf(binomial.bottom),
            context.toFractionChildStyle(isDenominator = true)
        )

        val fontSizePx = density.toPx(context.fontSize)
        val mathFontProvider = context.mathFontProvider
        // Without a provider, the rule thickness falls back to 4% of the font size.
        val defaultRuleThickness = mathFontProvider?.fractionRuleThickness(fontSizePx)
            ?: (fontSizePx * 0.04f)

        val isDisplay = context.mathStyle == MathStyle.DISPLAY
        var numeratorShiftUp = mathFontProvider?.fractionNumeratorShiftUp(
            fontSizePx, isDisplay, false
        ) ?: (fontSizePx * if (isDisplay) 0.677f else 0.444f)
        var denominatorShiftDown = mathFontProvider?.fractionDenominatorShiftDown(
            fontSizePx, isDisplay
        ) ?: (fontSizePx * if (isDisplay) 0.686f else 0.345f)
        // The minimum clear space between the children is 7 rule thicknesses in display style and
        // 3 otherwise.
        val minGap = defaultRuleThickness * (if (isDisplay) 7f else 3f)

        // The first term is the height of the top child's bottom edge above the baseline. The
        // second is how far the bottom child's top rises above it. Example, text style at 20px
        // with no provider: shifts are 8.88 and 6.9 and minGap is 2.4. With top depth 2 and bottom
        // ascent 14, the gap is 6.88 - 7.1 = -0.22.
        val currentGap = (numeratorShiftUp - (topChild.height - topChild.baseline)) -
            (bottomChild.baseline - denominatorShiftDown)
        if (currentGap < minGap) {
            // The deficit is split evenly between the two shifts. In the example above, each shift
            // grows by 1.31.
            val extra = (minGap - currentGap) / 2f
            numeratorShiftUp += extra
            denominatorShiftDown += extra
        }

        val barWidth = maxOf(topChild.width, bottomChild.width)
        // Used only to centre the delimiters.
        val axisHeight = LayoutUtils.getAxisHeight(density, context, measurer)

        // Y grows downward from the baseline. aboveAxis is the higher of the two children's top
        // edges, and belowAxis is the lower of their bottom edges.
        val topExtent = (-numeratorShiftUp) - topChild.baseline
        val bottomExtent = denominatorShiftDown - bottomChild.baseline
        val aboveAxis = -minOf(topExtent, bottomExtent)
        val belowAxis = maxOf(
            -numeratorShiftUp + topChild.height - topChild.baseline,
            denominatorShiftDown + bottomChild.height - bottomChild.baseline
        )
        val innerHeight = aboveAxis + belowAxis

        // The delimiter size is a fixed multiple of the font size, not derived from innerHeight.
        // Tall children can therefore extend past the parentheses.
        val delimiterGlyphSize = fontSizePx * (if (isDisplay) 2.39f else 1.01f)

        fun measureCentered(delimiter: String): NodeLayout {
            val base = DelimiterRenderer.measureScaled(delimiter, context, measurer, delimiterGlyphSize, density)
            // Setting the baseline to half the height plus axisHeight puts the glyph centre
            // axisHeight above the baseline.
            return NodeLayout(
                width = base.width,
                height = base.height,
                baseline = base.height / 2f + axisHeight,
                draw = base.draw
            )
        }

        val leftDelim = measureCentered("(")
        val rightDelim = measureCentered(")")

        val totalWidth = leftDelim.width + barWidth + rightDelim.width
        // The baseline is the larger of the content's upper reach and the delimiters' ascent, so
        // neither is cut off at the top.
        val baseline = maxOf(aboveAxis, maxOf(leftDelim.baseline, rightDelim.baseline))
        // This equals belowAxis.
        val belowBaseline = innerHeight - aboveAxis
        val totalHeight = baseline + maxOf(
            belowBaseline,
            maxOf(
                leftDelim.height - leftDelim.baseline,
                rightDelim.height - rightDelim.baseline
            )
        )
        return NodeLayout(totalWidth, totalHeight, baseline, 0f) { x, y ->
            val innerTop = y + baseline
            leftDelim.draw(this, x, innerTop - leftDelim.baseline)

            // Each child is centred horizontally in barWidth, just after the left delimiter.
            val topXOffset = leftDelim.width + (barWidth - topChild.width) / 2f
            topChild.draw(this, x + topXOffset, innerTop - numeratorShiftUp - topChild.baseline)

            val bottomXOffset = leftDelim.width + (barWidth - bottomChild.width) / 2f
            bottomChild.draw(this, x + bottomXOffset, innerTop + denominatorShiftDown - bottomChild.baseline)

            rightDelim.draw(this, x + leftDelim.width + barWidth, innerTop - rightDelim.baseline)
        }
    }
}
