// Stand-in for the part of the com.hrm.latex renderer library that is not served: the math font
// provider interface that the given TtfFontSetProvider implements, its roles, factory and metrics.
package com.hrm.latex.renderer.font

import androidx.compose.ui.text.font.FontFamily
import com.hrm.latex.renderer.model.LatexFontFamilies

enum class MathFontRole {
    MATH_ITALIC, ROMAN, BLACKBOARD_BOLD, CALLIGRAPHIC, FRAKTUR, SCRIPT, SANS_SERIF, MONOSPACE, LARGE_OPERATOR, DELIMITER,
}

interface MathFontProvider {
    fun fontFamilyFor(role: MathFontRole): FontFamily
    fun fontBytes(role: MathFontRole): ByteArray
    fun axisHeight(fontSizePx: Float): Float
    fun superscriptShiftUp(fontSizePx: Float): Float
    fun superscriptShiftUp(fontSizePx: Float, displayStyle: Boolean, crampedStyle: Boolean): Float
    fun subscriptShiftDown(fontSizePx: Float): Float
    fun subscriptShiftDown(fontSizePx: Float, hasSuperscript: Boolean): Float
    fun superscriptDrop(fontSizePx: Float): Float
    fun subscriptDrop(fontSizePx: Float): Float
    fun fractionNumeratorShiftUp(fontSizePx: Float, displayStyle: Boolean, hasRule: Boolean): Float
    fun fractionDenominatorShiftDown(fontSizePx: Float, displayStyle: Boolean): Float
    fun radicalVerticalGap(fontSizePx: Float): Float
    fun radicalDisplayVerticalGap(fontSizePx: Float): Float
    fun fractionRuleThickness(fontSizePx: Float): Float
    fun fractionNumeratorGap(fontSizePx: Float): Float
    fun fractionNumeratorDisplayGap(fontSizePx: Float): Float
    fun fractionDenominatorGap(fontSizePx: Float): Float
    fun fractionDenominatorDisplayGap(fontSizePx: Float): Float
    fun radicalRuleThickness(fontSizePx: Float): Float
    fun xHeight(fontSizePx: Float): Float
    fun upperLimitGap(fontSizePx: Float, limitDepthPx: Float): Float
    fun lowerLimitGap(fontSizePx: Float, limitHeightPx: Float): Float
    fun subSuperscriptGapMin(fontSizePx: Float): Float
    fun spaceAfterScript(fontSizePx: Float): Float
    fun italicCorrection(glyphChar: String, fontSizePx: Float): Float
    fun topAccentAttachment(glyphChar: String, fontSizePx: Float, glyphAdvancePx: Float): Float
}

object MathFontProviderFactory {
    fun create(fontFamilies: LatexFontFamilies): MathFontProvider = TtfFontSetProvider(fontFamilies)
}

/**
 * Per-glyph KaTeX metrics, in em. The fonts here are DejaVu copies under the KaTeX names, so no
 * KaTeX glyph table applies: every glyph has no italic correction and no skew.
 */
object KaTeXFontMetrics {
    @Suppress("UNUSED_PARAMETER")
    fun italicCorrection(char: Char): Float = 0f

    @Suppress("UNUSED_PARAMETER")
    fun skew(char: Char): Float = 0f
}
