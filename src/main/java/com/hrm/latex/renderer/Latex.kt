/*
 * Turns a LaTeX string into a formula drawn with Compose. Latex keeps one incremental parser, one
 * mutex and the current document in remembered state, reparses on Dispatchers.Default whenever the
 * string changes, and passes the document's children to LatexDocument. LatexDocument measures
 * those children once per set of inputs, sizes a Canvas to the result and draws the stored layout
 * in it. When a click callback is given, measuring also fills a LayoutMap, and later taps are
 * resolved against that map. LatexAutoWrap wraps Latex and turns on line breaking at the
 * container's width.
 */
package com.hrm.latex.renderer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import com.hrm.latex.base.log.HLog
import com.hrm.latex.parser.IncrementalLatexParser
import com.hrm.latex.parser.model.LatexNode
import com.hrm.latex.parser.visitor.AccessibilityVisitor
import com.hrm.latex.renderer.font.MathFontProviderFactory
import com.hrm.latex.renderer.layout.LatexRenderer
import com.hrm.latex.renderer.layout.LayoutCache
import com.hrm.latex.renderer.layout.LayoutMap
import com.hrm.latex.renderer.model.HighlightRange
import com.hrm.latex.renderer.model.LatexConfig
import com.hrm.latex.renderer.model.LineBreakingConfig
import com.hrm.latex.renderer.model.RenderContext
import com.hrm.latex.renderer.model.defaultLatexFontFamilies
import com.hrm.latex.renderer.model.resolveThemeColors
import com.hrm.latex.renderer.model.toContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private const val TAG = "Latex"

/**
 * LaTeX 渲染入口 Composable
 *
 * 内部使用 [IncrementalLatexParser] 进行增量解析：
 * - latex 以已解析内容为前缀且更长时：只追加新增部分
 * - 其他情况：clear() 后全量重新解析
 *
 * ```kotlin
 * Latex("x^2 + y^2 = z^2")
 * ```
 *
 * @param latex LaTeX 原始字符串
 * @param modifier 修饰符
 * @param config 渲染配置
 * @param isDarkTheme 是否使用深色主题，默认跟随系统
 */
@Composable
fun Latex(
    latex: String,
    modifier: Modifier = Modifier,
    config: LatexConfig = LatexConfig(),
    isDarkTheme: Boolean = isSystemInDarkTheme(),
) {
    // 合并颜色配置
    val colors = resolveThemeColors(config, isDarkTheme)
    // 默认字体族
    val fontFamilies = defaultLatexFontFamilies()
    // 按字体族创建 MathFontProvider
    val effectiveMathFontProvider = remember(fontFamilies) {
        MathFontProviderFactory.create(fontFamilies)
    }
    // 将配置转换为渲染上下文（config/theme/字体变化时才重建）
    val renderContext = remember(config, isDarkTheme, fontFamilies, effectiveMathFontProvider) {
        // A new context instance is a key of the measure step in LatexDocument, so changing
        // config, theme or fonts forces a fresh layout.
        toContext(
            config = config,
            isDarkTheme = isDarkTheme,
            fontFamilies = fontFamilies,
            mathFontProvider = effectiveMathFontProvider,
        )
    }

    // 增量解析器：首次 compose 时创建，解析内容由 LaunchedEffect 管理。
    val parser = remember { IncrementalLatexParser() }
    // A cancelled parse runs on to its end, so the next one waits for the parser here.
    val parserLock = remember { Mutex() }
    // The first composition renders this empty document until the first parse finishes.
    val document = remember { mutableStateOf<LatexNode.Document>(LatexNode.Document(emptyList())) }
    // 记录上一次处理的 latex 值
    val lastProcessedLatex = remember { mutableStateOf("") }

    // latex 变化时在后台线程完成解析
    LaunchedEffect(latex) {
        // The value is recorded before parsing, so it holds the latest requested string even if
        // this parse is later cancelled.
        if (latex == lastProcessedLatex.value) return@LaunchedEffect
        lastProcessedLatex.value = latex

        // Parsing runs on Dispatchers.Default, one parse at a time, and the state is written only
        // once it finishes, so the previous document stays visible until then.
        document.value = parserLock.withLock { withContext(Dispatchers.Default) {
            try {
                // Worked example: with "x^2" parsed, the new value "x^2+y" starts with it and is
                // longer, so only "+y" is appended. The new value "x^" is shorter, so the parser
                // is cleared and reparses from scratch. A value equal to the parsed input also
                // takes the full path, because its length is not greater.
                val currentParsed = parser.currentInput
                if (latex.startsWith(currentParsed) && latex.length > currentParsed.length) {
                    // 增量路径：只追加新增的尾部
                    val newDelta = latex.substring(currentParsed.length)
                    parser.append(newDelta)
                } else {
                    // 清空后全量重新解析（处理删除、修改开头等情况）
                    parser.clear()
                    parser.append(latex)
                }
                parser.currentDocument
            } catch (e: Exception) {
                // A failure is logged and an empty document is shown instead. The parser is not
                // cleared here, so the next change is compared against whatever input it still
                // reports.
                HLog.e(TAG, "增量解析失败", e)
                LatexNode.Document(emptyList())
            }
        } }
    }

    // 无障碍描述（可选，随文档变化重新生成）
    val accessibilityLabel = if (config.accessibilityEnabled) {
        // Keyed on the document instance, so the description is rebuilt only when a parse assigns
        // a new document.
        remember(document.value) {
            AccessibilityVisitor.describe(document.value)
        }
    } else {
        null
    }

    // 获取当前文档的子节点
    val children = document.value.children

    LatexDocument(
        modifier = modifier,
        children = children,
        context = renderContext,
        highlightRanges = config.highlight.ranges,
        backgroundColor = colors.backgroundColor,
        contentDescription = accessibilityLabel,
        onNodeClick = config.onNodeClick,
        onHyperlinkClick = config.onHyperlinkClick,
        enableLayoutCache = config.enableLayoutCache,
        latex = latex,
    )
}

/**
 * 带自动换行的 LaTeX 渲染入口
 *
 * 与 [Latex] 的区别：自动根据容器可用宽度设置行断行宽度。
 * 内部使用 [BoxWithConstraints] 获取 maxWidth，
 * 然后以启用断行、可用宽度的像素值为 maxWidth 替换 config 中的断行配置。
 *
 * ```kotlin
 * // 自动适配容器宽度
 * LatexAutoWrap("a + b + c + d + e + f + g")
 * ```
 *
 * @param latex LaTeX 原始字符串
 * @param modifier 修饰符
 * @param config 渲染配置，其中的断行配置会被覆盖
 * @param isDarkTheme 是否使用深色主题，默认跟随系统
 */
@Composable
fun LatexAutoWrap(
    latex: String,
    modifier: Modifier = Modifier,
    config: LatexConfig = LatexConfig(),
    isDarkTheme: Boolean = isSystemInDarkTheme(),
) {
    val density = LocalDensity.current
    BoxWithConstraints(modifier = modifier) {
        // In an unbounded parent, maxWidth is Dp.Infinity, so this pixel width is infinite.
        val maxWidthPx = with(density) { maxWidth.toPx() }
        val adjustedConfig = config.copy(
            lineBreaking = LineBreakingConfig(true, maxWidthPx),
        )
        // The caller's modifier is already applied to the box, so the inner call gets a plain
        // Modifier.
        Latex(
            latex = latex,
            modifier = Modifier,
            config = adjustedConfig,
            isDarkTheme = isDarkTheme,
        )
    }
}

@Composable
private fun LatexDocument(
    modifier: Modifier = Modifier,
    children: List<LatexNode>,
    context: RenderContext,
    highlightRanges: List<HighlightRange> = emptyList(),
    backgroundColor: Color = Color.Transparent,
    contentDescription: String? = null,
    onNodeClick: ((Int, Int, String) -> Unit)? = null,
    onHyperlinkClick: ((String) -> Unit)? = null,
    enableLayoutCache: Boolean = false,
    latex: String = "",
) {
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current

    // 交互支持：当有点击回调时，创建 LayoutMap 追踪节点位置
    val layoutMap = remember(onNodeClick, onHyperlinkClick) {
        // The map exists only when at least one click callback is set. LatexRenderer.measure fills
        // it, and the tap handler reads it.
        if (onNodeClick != null || onHyperlinkClick != null) LayoutMap() else null
    }

    // 布局缓存：enableLayoutCache = true 时创建
    val layoutCache = remember(enableLayoutCache) {
        // One cache instance per flag value is kept across compositions and handed to every
        // measure call.
        if (enableLayoutCache) LayoutCache() else null
    }

    // 在测量期间收集布局信息（若启用交互）
    val layoutResult = remember(children, context, density, highlightRanges) {
        // The map is cleared before each measure, so hit testing sees only entries from the
        // current layout.
        layoutMap?.clear()
        LatexRenderer.measure(
            children = children,
            context = context,
            textMeasurer = textMeasurer,
            density = density,
            highlightRanges = highlightRanges,
            layoutMap = layoutMap,
            cache = layoutCache,
        )
    }

    // The measured canvas size is in pixels. It is converted to dp so the Canvas takes exactly the
    // measured area.
    val widthDp = with(density) { layoutResult.canvasWidth.toDp() }
    val heightDp = with(density) { layoutResult.canvasHeight.toDp() }

    // 无障碍语义
    val sizedModifier = if (contentDescription != null) {
        modifier
            .semantics {
                this.contentDescription = contentDescription
            }
            .size(widthDp, heightDp)
    } else {
        modifier.size(widthDp, heightDp)
    }

    // 交互 Modifier（仅在启用交互时）
    val interactionModifier = if ((onNodeClick != null || onHyperlinkClick != null) && layoutMap != null) {
        sizedModifier.pointerInput(layoutMap, latex, onHyperlinkClick) {
            detectTapGestures { offset ->
                val localX = offset.x - layoutResult.horizontalPadding
                val localY = offset.y - layoutResult.verticalPadding
                val entry = layoutMap.hitTest(localX, localY)
                if (entry != null) {
                    // 有超链接：直接调用 onHyperlinkClick 回调
                    if (onHyperlinkClick != null && entry.node is LatexNode.Hyperlink) {
                        onHyperlinkClick(entry.node.url)
                    }
                    // 同时触发 onNodeClick 回调
                    if (onNodeClick != null) {
                        val sr = entry.node.sourceRange
                        // Nodes without a source range never trigger onNodeClick. The range is
                        // reported together with the full latex string it indexes into.
                        if (sr != null) {
                            onNodeClick(sr.start, sr.end, latex)
                        }
                    }
                }
            }
        }
    } else {
        sizedModifier
    }

    Canvas(modifier = interactionModifier) {
        // Drawing only replays the measured result. No layout work happens per frame.
        LatexRenderer.draw(this, layoutResult, backgroundColor)
    }
}
