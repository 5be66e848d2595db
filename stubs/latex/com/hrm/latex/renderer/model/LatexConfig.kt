// Stand-in for the part of the com.hrm.latex renderer library that is not served: the render
// configuration, the render context made from it, and the default KaTeX font families.
package com.hrm.latex.renderer.model

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.takeOrElse
import com.hrm.latex.renderer.font.MathFontProvider
import com.hrm.latex.renderer.layout.EquationNumberingState
import kotlinx.coroutines.runBlocking
import latex.latex_renderer.generated.resources.*
import org.jetbrains.compose.resources.Font

data class HighlightRange(
    val nodeIndices: IntRange? = null,
    val pattern: String? = null,
    val color: Color,
    val borderColor: Color? = null,
)

data class HighlightConfig(val ranges: List<HighlightRange> = emptyList())

data class LatexConfig(
    val fontSize: TextUnit = 20.sp,
    val theme: LatexTheme = LatexTheme.auto(),
    val lineBreaking: LineBreakingConfig = LineBreakingConfig(),
    val highlight: HighlightConfig = HighlightConfig(),
    /** On: the formula's readable text is its content description. */
    val accessibilityEnabled: Boolean = true,
    val onNodeClick: ((Int, Int, String) -> Unit)? = null,
    val onHyperlinkClick: ((String) -> Unit)? = null,
    val enableLayoutCache: Boolean = false,
)

data class RenderContext(
    val fontSize: TextUnit,
    val color: Color,
    val mathStyle: MathStyle = MathStyle.TEXT,
    val mathFontProvider: MathFontProvider? = null,
    val layoutHints: LayoutHints = LayoutHints(),
    val equationNumberingState: EquationNumberingState? = null,
)

fun RenderContext.shrink(factor: Float): RenderContext = copy(fontSize = fontSize * factor)

/** One style step down; the stand-in has no cramped style, so [isDenominator] changes nothing. */
@Suppress("UNUSED_PARAMETER")
fun RenderContext.toFractionChildStyle(isDenominator: Boolean = false): RenderContext {
    val child = mathStyle.toFractionChild()
    return copy(mathStyle = child, fontSize = fontSize * (child.scaleFactor() / mathStyle.scaleFactor()))
}

fun resolveThemeColors(config: LatexConfig, isDarkTheme: Boolean): LatexThemeColors =
    when (val theme = config.theme) {
        is LatexTheme.Fixed -> theme.colors
        is LatexTheme.Adaptive -> if (isDarkTheme) theme.dark else theme.light
    }

fun toContext(
    config: LatexConfig,
    isDarkTheme: Boolean,
    fontFamilies: LatexFontFamilies,
    mathFontProvider: MathFontProvider?,
): RenderContext = RenderContext(
    fontSize = config.fontSize.takeOrElse { 20.sp },
    color = resolveThemeColors(config, isDarkTheme).color,
    mathFontProvider = mathFontProvider,
    layoutHints = LayoutHints(
        maxLineWidth = config.lineBreaking.maxWidth,
        lineBreakingEnabled = config.lineBreaking.enabled,
    ),
)

@JvmName("toContextOf")
fun LatexConfig.toContext(
    isDarkTheme: Boolean,
    fontFamilies: LatexFontFamilies,
    mathFontProvider: MathFontProvider?,
): RenderContext = toContext(this, isDarkTheme, fontFamilies, mathFontProvider)

/** The KaTeX font families; the raw bytes are read from the resources when first asked for. */
data class LatexFontFamilies(
    val main: FontFamily,
    val math: FontFamily,
    val ams: FontFamily,
    val caligraphic: FontFamily,
    val fraktur: FontFamily,
    val script: FontFamily,
    val sansSerif: FontFamily,
    val monospace: FontFamily,
) {
    val mainBytes: ByteArray by lazy { runBlocking { Res.readBytes("font/katex_main_regular.ttf") } }
    val mathBytes: ByteArray by lazy { runBlocking { Res.readBytes("font/katex_math_italic.ttf") } }
    val amsBytes: ByteArray by lazy { runBlocking { Res.readBytes("font/katex_ams_regular.ttf") } }
}

@Composable
fun defaultLatexFontFamilies(): LatexFontFamilies = LatexFontFamilies(
    main = FontFamily(
        Font(Res.font.katex_main_regular),
        Font(Res.font.katex_main_bold, FontWeight.Bold),
        Font(Res.font.katex_main_italic, style = FontStyle.Italic),
        Font(Res.font.katex_main_bolditalic, FontWeight.Bold, FontStyle.Italic),
    ),
    math = FontFamily(
        Font(Res.font.katex_math_italic, style = FontStyle.Italic),
        Font(Res.font.katex_math_bolditalic, FontWeight.Bold, FontStyle.Italic),
    ),
    ams = FontFamily(Font(Res.font.katex_ams_regular)),
    caligraphic = FontFamily(Font(Res.font.katex_caligraphic_regular), Font(Res.font.katex_caligraphic_bold, FontWeight.Bold)),
    fraktur = FontFamily(Font(Res.font.katex_fraktur_regular), Font(Res.font.katex_fraktur_bold, FontWeight.Bold)),
    script = FontFamily(Font(Res.font.katex_script_regular)),
    sansSerif = FontFamily(
        Font(Res.font.katex_sansserif_regular),
        Font(Res.font.katex_sansserif_bold, FontWeight.Bold),
        Font(Res.font.katex_sansserif_italic, style = FontStyle.Italic),
    ),
    monospace = FontFamily(Font(Res.font.katex_typewriter_regular)),
)
