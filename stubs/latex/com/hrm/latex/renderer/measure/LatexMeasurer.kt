// Stand-in for the part of the com.hrm.latex renderer library that is not served: formulas measured
// ahead of drawing, as inline content for a Text (what SmartLatexText's mixed text and math uses).
package com.hrm.latex.renderer.measure

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import com.hrm.latex.parser.LatexParser
import com.hrm.latex.renderer.font.MathFontProvider
import com.hrm.latex.renderer.font.MathFontProviderFactory
import com.hrm.latex.renderer.layout.LatexRenderer
import com.hrm.latex.renderer.model.LatexConfig
import com.hrm.latex.renderer.model.LatexFontFamilies
import com.hrm.latex.renderer.model.defaultLatexFontFamilies
import com.hrm.latex.renderer.model.resolveThemeColors
import com.hrm.latex.renderer.model.toContext

class LatexMeasurer internal constructor(
    private val config: LatexConfig,
    private val isDarkTheme: Boolean,
    private val textMeasurer: TextMeasurer,
    private val density: Density,
    private val fontFamilies: LatexFontFamilies,
    private val mathFontProvider: MathFontProvider,
) {
    /** The formula as a placeholder sized in sp that draws it, or null when it has nothing to draw. */
    fun inlineContent(latex: String, config: LatexConfig = this.config): InlineTextContent? {
        val children = LatexParser(latex).parseDocument().children
        val context = toContext(config, isDarkTheme, fontFamilies, mathFontProvider)
        val result = LatexRenderer.measure(children, context, textMeasurer, density)
        if (result.layout.width <= 0f) return null
        val background = resolveThemeColors(config, isDarkTheme).backgroundColor
        val placeholder = with(density) {
            Placeholder(result.canvasWidth.toSp(), result.canvasHeight.toSp(), PlaceholderVerticalAlign.TextCenter)
        }
        return InlineTextContent(placeholder) {
            Canvas(Modifier.fillMaxSize()) { LatexRenderer.draw(this, result, background) }
        }
    }
}

@Composable
fun rememberLatexMeasurer(config: LatexConfig = LatexConfig(), isDarkTheme: Boolean = isSystemInDarkTheme()): LatexMeasurer {
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val fontFamilies = defaultLatexFontFamilies()
    val provider = remember(fontFamilies) { MathFontProviderFactory.create(fontFamilies) }
    return remember(config, isDarkTheme, textMeasurer, density, fontFamilies, provider) {
        LatexMeasurer(config, isDarkTheme, textMeasurer, density, fontFamilies, provider)
    }
}
