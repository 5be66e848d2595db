package com.hrm.latex.renderer.utils

import androidx.compose.ui.text.font.FontStyle

/**
 * Describes how a symbol should be rendered.
 *
 * @param texGlyph  glyph text to draw
 * @param fontCategory which font to use
 * @param fontStyle font style, normal by default
 */
internal data class SymbolRenderInfo(
    val texGlyph: String,
    val fontCategory: FontCategory,
    val fontStyle: FontStyle = FontStyle.Normal
)
