/*
 * Renders a string that may mix prose and LaTeX as Compose text. SmartLatexText first normalizes
 * delimiters and splits the string into segments, then picks one of three paths. A lone formula
 * goes to LatexAutoWrap. Multi-line input goes to LatexLines, which segments each line again and
 * sends it to segmentsOrPlain. Anything else goes straight to segmentsOrPlain, which emits plain
 * Text or hands off to InlineMixedLatex, where measured formulas become inline content. Line
 * height in the text paths is font size times scale, raised when a formula is taller.
 * PlainLatexText skips formula layout and only textifies cleaned LaTeX.
 */
package com.brasania.rescuer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.unit.sp
import com.brasania.rescuer.domain.LatexNormalizer
import com.brasania.rescuer.domain.LatexSegmenter
import com.brasania.rescuer.domain.LatexTextifier
import com.hrm.latex.renderer.LatexAutoWrap
import com.hrm.latex.renderer.measure.rememberLatexMeasurer
import com.hrm.latex.renderer.model.LatexConfig
import com.hrm.latex.renderer.model.LatexTheme
import kotlin.math.max

/**
 * Used by sizeSp when the style leaves fontSize unspecified; with the default scale 1.9 this gives
 * a 30.4sp line height.
 */
private const val FALLBACK_FONT_SIZE = 16f
/**
 * Headroom over the tallest inline formula; a 30sp placeholder yields 35.4sp, which beats 16 × 1.9
 * = 30.4sp.
 */
private const val INLINE_TALL_FACTOR = 1.18f
/**
 * Non-blank placeholder text for a formula whose textified form is blank.
 */
private const val ZERO_WIDTH_NO_BREAK = "\ufeff"

/**
 * 数学文本渲染入口。
 *
 * 渲染路径（按优先级）：
 *  1. 只有一段数学 → [LatexAutoWrap] 整段排版，占满宽度。
 *  2. 含换行的多行 → 逐行渲染，空行用占位保留段落间距。
 *  3. 其余 → [segmentsOrPlain]：纯文字走 Text，文字 + 公式混排走 [InlineMixedLatex]。
 *
 * @param scale 行高相对原文字号的倍数（默认 1.9）。
 */
@Composable
fun SmartLatexText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyLarge,
    scale: Float = 1.9f,
) {
    // 先补全数学定界符，再切分为文字/数学段。
    val cleaned = remember(text) { LatexNormalizer.autoDelimit(text) }
    // Keyed on the normalized string, so re-segmenting happens only when normalization output
    // changes.
    val segments = remember(cleaned) { LatexSegmenter.split(cleaned) }

    // An empty segment list still emits a Text, so the caller's modifier is still applied.
    if (segments.isEmpty()) {
        Text("", modifier = modifier)
        return
    }

    // Checked before the newline test, so a single formula containing line breaks still renders
    // whole; a lone Text segment falls through.
    if (segments.size == 1 && segments[0] is LatexSegmenter.Segment.Math) {
        val latex = (segments[0] as LatexSegmenter.Segment.Math).latex
        // Rebuilt only when the font size changes.
        val config = remember(style.fontSize) { LatexConfig(style.fontSize, LatexTheme.auto()) }
        LatexAutoWrap(
            latex = latex,
            modifier = modifier.fillMaxWidth(),
            config = config
        )
        return
    }

    // 多行：逐行渲染，空行用占位保留段落间距。
    if (cleaned.contains('\n')) {
        LatexLines(cleaned, modifier, style, scale)
        return
    }

    segmentsOrPlain(segments, modifier, style, scale)
}

/**
 * 单段（或单行）的渲染分流：
 *  - 仅文字（无数学）→ 纯 Text
 *  - 含数学 → InlineMixedLatex 混排
 */
@Composable
private fun segmentsOrPlain(
    segments: List<LatexSegmenter.Segment>,
    modifier: Modifier,
    style: TextStyle,
    scale: Float,
) {
    // Without math the segments are concatenated back into one string with the scaled line height.
    val hasMath = segments.any { it is LatexSegmenter.Segment.Math }
    if (!hasMath) {
        Text(
            text = segments.joinToString("") { (it as LatexSegmenter.Segment.Text).text },
            modifier = modifier,
            lineHeight = (style.sizeSp() * scale).sp,
            style = style
        )
        return
    }
    val config = remember(style.fontSize) { LatexConfig(style.fontSize, LatexTheme.auto()) }
    InlineMixedLatex(segments, modifier, style, config, scale)
}

/**
 * 多行文本逐行渲染；空行及切分结果为空的行用固定高度的 Spacer 占位。
 */
@Composable
private fun LatexLines(text: String, modifier: Modifier, style: TextStyle, scale: Float) {
    // Splitting keeps empty pieces, so "a\n\nb" gives three lines and the middle one becomes a
    // spacer.
    val lines = remember(text) { text.split('\n') }
    // Paragraph gap is 0.6 × font size; 16sp gives 9.6sp, converted to dp with the current
    // density.
    val spacerHeight = with(LocalDensity.current) { (style.sizeSp() * 0.6f).sp.toDp() }

    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        for (line in lines) {
            if (line.isBlank()) {
                Spacer(Modifier.height(spacerHeight))
            } else {
                // Remembered per line, inside the loop, so positions in composition tie each cache
                // to its line.
                val segs = remember(line) { LatexSegmenter.split(line) }
                if (segs.isEmpty()) {
                    Spacer(Modifier.height(spacerHeight))
                } else {
                    // Each line is its own Text, so a tall formula raises only that line's height.
                    segmentsOrPlain(segs, Modifier.fillMaxWidth(), style, scale)
                }
            }
        }
    }
}

/**
 * 文字 + 公式混排：文字作 Span，公式作 InlineContent 拼进同一段排版；
 * 无法度量的公式退化为可读文本。
 */
@Composable
private fun InlineMixedLatex(
    segments: List<LatexSegmenter.Segment>,
    modifier: Modifier,
    style: TextStyle,
    config: LatexConfig,
    scale: Float
) {
    val measurer = rememberLatexMeasurer(config)
    val spanStyle = style.toSpanStyle()

    // Filled while the annotated string is built and handed to Text with it; ids must match
    // appendInlineContent calls.
    val inlineContent = mutableMapOf<String, InlineTextContent>()
    // Only sp-unit placeholder heights count; other units leave the line height at font size ×
    // scale.
    var maxHeightSp = 0f
    var mathIndex = 0
    val annotated = buildAnnotatedString {
        segments.forEach { segment ->
            when (segment) {
                is LatexSegmenter.Segment.Text -> withStyle(spanStyle) { append(segment.text) }
                is LatexSegmenter.Segment.Math -> {
                    // The index advances even when measuring fails, so ids stay unique in segment
                    // order: latex_0, latex_1, ….
                    val id = "latex_${mathIndex++}"
                    val inline = measurer.inlineContent(segment.latex, config)
                    // A null result means the formula is shown as readable text in the surrounding
                    // style.
                    if (inline != null) {
                        inlineContent[id] = inline
                        // 记录公式占位的最大 sp 高度，用于抬升行高。
                        inline.placeholder.height.let { if (it.isSp) maxHeightSp = max(maxHeightSp, it.value) }
                        // 占位文本为空白时改用零宽不换行符。
                        val placeholderText =
                            LatexTextifier.toText(segment.latex).ifBlank { ZERO_WIDTH_NO_BREAK }
                        // The textified formula is the alternate text of the inline slot.
                        appendInlineContent(id, placeholderText)
                    } else {
                        // 无法度量：退化为可读文本。
                        withStyle(spanStyle) { append(LatexTextifier.toText(segment.latex)) }
                    }
                }
            }
        }
    }

    // 行高取 字号×scale 与 公式最大高度×1.18 的较大者，避免公式被行高切掉。
    val lineHeightFontSize = max(style.sizeSp() * scale, maxHeightSp * INLINE_TALL_FACTOR)

    // lineHeight is the larger of the two candidates computed above.
    Text(
        text = annotated,
        modifier = modifier,
        lineHeight = lineHeightFontSize.sp,
        inlineContent = inlineContent,
        style = style
    )
}

/** 取 TextStyle 的字号数值（sp），未指定时用 16。*/
private fun TextStyle.sizeSp(): Float = if (fontSize.isUnspecified) FALLBACK_FONT_SIZE else fontSize.value

// ============================================================================
// 其它数学渲染工具
// ============================================================================

/**
 * 转调 [SmartLatexText]，使用默认倍数。
 */
@Composable
fun SmartLatexInlineRow(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyLarge,
) {
    // Leaves scale at SmartLatexText's default of 1.9.
    SmartLatexText(text, modifier, style)
}

/**
 * 清理 LaTeX 后转成纯文字渲染。
 */
@Composable
fun PlainLatexText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodySmall,
) {
    // Uses cleanLatex instead of autoDelimit and never lays out formulas, only their text form.
    val plain = LatexTextifier.toText(LatexNormalizer.cleanLatex(text))
    Text(text = plain, modifier = modifier, style = style)
}
