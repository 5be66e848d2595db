/*
 * Maps each math font role to a Compose font family and its raw font bytes from the supplied
 * LatexFontFamilies. It also answers every layout metric as a fixed fraction of the font size in
 * pixels. The only state is the injected families, so each metric is a pure function of its
 * arguments. The radical gaps, radical rule thickness and minimum sub/superscript gap are built on
 * fractionRuleThickness, so changing that ratio moves them all together. Per-glyph values use only
 * the last character of the glyph string.
 */
package com.hrm.latex.renderer.font

import androidx.compose.ui.text.font.FontFamily

import com.hrm.latex.renderer.model.LatexFontFamilies

/**
 * TTF font set implementation of [MathFontProvider].
 * [fontFamilies] contains the font families and raw TTF byte data for each math font role.
 *
 * Layout metrics are fixed ratios of the font size; italic correction and accent skew
 * are looked up per glyph in [KaTeXFontMetrics].
 */
class TtfFontSetProvider(
    private val fontFamilies: LatexFontFamilies,
) : MathFontProvider {

    // ==================== Font family matching ====================

    override fun fontFamilyFor(role: MathFontRole): FontFamily =
        when (role) {
            MathFontRole.MATH_ITALIC      -> fontFamilies.math
            MathFontRole.ROMAN            -> fontFamilies.main
            MathFontRole.BLACKBOARD_BOLD  -> fontFamilies.ams
            MathFontRole.CALLIGRAPHIC     -> fontFamilies.caligraphic
            MathFontRole.FRAKTUR          -> fontFamilies.fraktur
            MathFontRole.SCRIPT           -> fontFamilies.script
            MathFontRole.SANS_SERIF       -> fontFamilies.sansSerif
            MathFontRole.MONOSPACE        -> fontFamilies.monospace
            // Large operators and delimiters share the main family with ROMAN, so they render in
            // the same face as upright text.
            MathFontRole.LARGE_OPERATOR   -> fontFamilies.main
            MathFontRole.DELIMITER        -> fontFamilies.main
        }

    // ==================== Font raw bytes ====================

    override fun fontBytes(role: MathFontRole): ByteArray =
        when (role) {
            // Only math italic and blackboard bold get their own byte arrays; every other role
            // returns mainBytes, including roles whose family above is distinct.
            MathFontRole.ROMAN,
            MathFontRole.LARGE_OPERATOR,
            MathFontRole.DELIMITER      -> fontFamilies.mainBytes
            MathFontRole.MATH_ITALIC    -> fontFamilies.mathBytes
            MathFontRole.BLACKBOARD_BOLD -> fontFamilies.amsBytes
            MathFontRole.CALLIGRAPHIC,
            MathFontRole.FRAKTUR,
            MathFontRole.SCRIPT         -> fontFamilies.mainBytes
            MathFontRole.SANS_SERIF,
            MathFontRole.MONOSPACE      -> fontFamilies.mainBytes
        }

    // ==================== Vertical offsets ====================

    override fun axisHeight(fontSizePx: Float): Float = fontSizePx * 0.25f
    override fun superscriptShiftUp(fontSizePx: Float): Float = fontSizePx * 0.363f
    /**
     * Cramped is tested first, so it wins when both flags are set. At 20px the shift is 5.78 when
     * cramped, 8.26 in display style, and 7.26 otherwise.
     */
    override fun superscriptShiftUp(
        fontSizePx: Float,
        displayStyle: Boolean,
        crampedStyle: Boolean,
    ): Float = fontSizePx * when {
        crampedStyle -> 0.289f
        displayStyle -> 0.413f
        else -> 0.363f
    }
    override fun subscriptShiftDown(fontSizePx: Float): Float = fontSizePx * 0.15f
    /**
     * A subscript sits lower when a superscript is also present: at 20px, 4.94 instead of 3.0.
     */
    override fun subscriptShiftDown(fontSizePx: Float, hasSuperscript: Boolean): Float =
        fontSizePx * if (hasSuperscript) 0.247f else 0.150f
    override fun superscriptDrop(fontSizePx: Float): Float = fontSizePx * 0.386f
    override fun subscriptDrop(fontSizePx: Float): Float = fontSizePx * 0.05f
    /**
     * Display style is checked before hasRule, so the rule flag only matters in text style. At
     * 20px the shift is 13.54 in display style, 7.88 with a rule, and 8.88 without.
     */
    override fun fractionNumeratorShiftUp(
        fontSizePx: Float,
        displayStyle: Boolean,
        hasRule: Boolean,
    ): Float = fontSizePx * when {
        displayStyle -> 0.677f
        hasRule -> 0.394f
        else -> 0.444f
    }
    override fun fractionDenominatorShiftDown(fontSizePx: Float, displayStyle: Boolean): Float =
        fontSizePx * if (displayStyle) 0.686f else 0.345f
    override fun radicalVerticalGap(fontSizePx: Float): Float = fractionRuleThickness(fontSizePx) * 1.25f
    /**
     * Adds a quarter of the x-height to one rule thickness. At 20px this is 0.8 + 8.62 / 4 =
     * 2.955.
     */
    override fun radicalDisplayVerticalGap(fontSizePx: Float): Float = fractionRuleThickness(fontSizePx) + xHeight(fontSizePx) / 4f

    // ==================== Spacing ====================

    override fun fractionRuleThickness(fontSizePx: Float): Float = fontSizePx * 0.04f
    override fun fractionNumeratorGap(fontSizePx: Float): Float = fontSizePx * 0.04f
    override fun fractionNumeratorDisplayGap(fontSizePx: Float): Float = fontSizePx * 0.12f
    override fun fractionDenominatorGap(fontSizePx: Float): Float = fontSizePx * 0.04f
    override fun fractionDenominatorDisplayGap(fontSizePx: Float): Float = fontSizePx * 0.12f
    override fun radicalRuleThickness(fontSizePx: Float): Float = fractionRuleThickness(fontSizePx)
    override fun xHeight(fontSizePx: Float): Float = fontSizePx * 0.431f

    // ==================== Limit gaps ====================

    override fun upperLimitGap(fontSizePx: Float, limitDepthPx: Float): Float =
        maxOf(fontSizePx * 0.111f, fontSizePx * 0.2f - limitDepthPx)
    /**
     * A tall lower limit uses the 0.166 floor. At 20px with height 8, max(3.32, 4.0) gives 4.0.
     */
    override fun lowerLimitGap(fontSizePx: Float, limitHeightPx: Float): Float =
        maxOf(fontSizePx * 0.166f, fontSizePx * 0.6f - limitHeightPx)

    // ==================== Script spacing ====================

    override fun subSuperscriptGapMin(fontSizePx: Float): Float = fractionRuleThickness(fontSizePx) * 4f
    override fun spaceAfterScript(fontSizePx: Float): Float = fontSizePx * 0.05f

    // ==================== Per-glyph metrics ====================

    /** Italic correction of the last character, scaled by the font size. */
    override fun italicCorrection(glyphChar: String, fontSizePx: Float): Float {
        // This early return keeps last() from throwing on an empty string; for longer strings only
        // the final character counts.
        if (glyphChar.isEmpty()) return 0f
        return fontSizePx * KaTeXFontMetrics.italicCorrection(glyphChar.last())
    }

    /**
     * Horizontal accent attachment point: the centre of the glyph advance shifted
     * by the skew of the last character. Returns -1 for an empty glyph string.
     */
    override fun topAccentAttachment(glyphChar: String, fontSizePx: Float, glyphAdvancePx: Float): Float {
        if (glyphChar.isEmpty()) return -1f
        // With an advance of 10 at 20px, the result is 5 plus 20 times the skew of the final
        // character.
        return glyphAdvancePx / 2f + fontSizePx * KaTeXFontMetrics.skew(glyphChar.last())
    }
}
