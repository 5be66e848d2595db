package com.hrm.latex.renderer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import com.hrm.latex.parser.model.LatexNode
import com.hrm.latex.renderer.font.MathFontProviderFactory
import com.hrm.latex.renderer.layout.LatexRenderer
import com.hrm.latex.renderer.layout.LayoutCache
import com.hrm.latex.renderer.layout.LayoutMap
import com.hrm.latex.renderer.model.LatexConfig
import com.hrm.latex.renderer.model.defaultLatexFontFamilies
import com.hrm.latex.renderer.model.resolveThemeColors
import com.hrm.latex.renderer.model.toContext

/**
 * LaTeX 编辑器专用 Canvas 渲染组件
 *
 * LatexEditorCanvas 一次性渲染完整公式，适用于以 Canvas 为底层视图的 LaTeX 编辑器场景——
 * 调用方在 overlay 上实现文字选择、光标定位等交互，
 * 本组件只负责把 AST 渲染到 Canvas 上。
 *
 * ## 设计目标
 *
 * 1. **完整渲染**：尺寸由内容决定；调用方按需在外侧加 scroll。
 * 2. **回传渲染尺寸**：通过 [onRenderInfoChanged] 把真实宽/高/padding 同步给
 *    调用方，用于编辑器正确计算字符命中区域。
 * 3. **复用 overlay**：暴露 [DrawScope] lambda，方便调用方在公式上方继续画
 *    选区、光标、锚点等。
 * 4. **可选缓存策略**：
 *    - [LatexConfig.enableLayoutCache] = false：每次 (children /
 *      context / density) 变化时重新测量。
 *    - [LatexConfig.enableLayoutCache] = true：测量时使用 [LayoutCache]。
 *
 * ## 用法
 *
 * ```kotlin
 * val layoutMap = remember { LayoutMap() }
 * val renderInfo = remember { mutableStateOf<EditorRenderInfo?>(null) }
 *
 * LatexEditorCanvas(
 *     children = ast,
 *     config = config,
 *     layoutMap = layoutMap,
 *     onRenderInfoChanged = { renderInfo.value = it },
 *     overlay = { /* 在公式上方画选区 / 光标 */ },
 *     modifier = Modifier.fillMaxWidth(),
 * )
 * ```
 *
 * @param children LaTeX AST 子节点
 * @param modifier Compose 修饰符
 * @param config 渲染配置
 * @param isDarkTheme 是否深色主题
 * @param layoutMap 命中检测布局映射；每次重新测量前会被清空
 * @param onRenderInfoChanged 渲染完成的整体尺寸通知；用于 caller 正确
 *   计算命中坐标
 * @param overlay 在公式上方绘制外部内容（选区、光标等）；实际坐标系 ===
 *   `DrawScope` 原坐标系（左上 (0,0) → 右下 `(canvasWidth, canvasHeight)`）
 */
@Composable
fun LatexEditorCanvas(
    children: List<LatexNode>,
    modifier: Modifier = Modifier,
    config: LatexConfig = LatexConfig(),
    isDarkTheme: Boolean = isSystemInDarkTheme(),
    layoutMap: LayoutMap? = null,
    onRenderInfoChanged: ((EditorRenderInfo) -> Unit)? = null,
    overlay: (DrawScope.() -> Unit)? = null,
) {
    val themeColors = resolveThemeColors(config, isDarkTheme)

    // 字体 & 上下文（按配置 + 主题缓存，避免每帧重建 MathFontProvider）
    val fonts = defaultLatexFontFamilies()
    val fontProvider = remember(fonts) { MathFontProviderFactory.create(fonts) }
    // Keyed on the whole config, so any config change yields a new context and therefore a full
    // remeasure.
    val context = remember(config, isDarkTheme, fonts, fontProvider) {
        config.toContext(isDarkTheme, fonts, fontProvider)
    }

    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current

    // 仅在启用 LatexConfig.enableLayoutCache 时创建缓存，否则为 null
    val treeCache = remember(config.enableLayoutCache) {
        // Keyed only on the cache flag, so the cache survives other config changes; null makes
        // measure run uncached.
        if (config.enableLayoutCache) LayoutCache() else null
    }

    // 同步布局 + layoutMap 填充（参数改变时重算）
    val layout = remember(children, context, density, layoutMap, treeCache) {
        // 重新布局前清空旧命中数据（避免 AST 改版后残留坐标污染）
        layoutMap?.clear()
        // Keyed on the layoutMap and cache too, so a new map is filled and a toggled cache
        // remeasures.
        LatexRenderer.measure(
            children = children,
            context = context,
            textMeasurer = textMeasurer,
            density = density,
            layoutMap = layoutMap,
            cache = treeCache,
        )
    }

    // 把渲染后的尺寸回传给 caller（caller 基于此做命中计算的坐标变换）
    LaunchedEffect(layout) {
        // Runs after composition, once per new layout; a replaced callback is not called until the
        // layout changes again.
        onRenderInfoChanged?.invoke(
            EditorRenderInfo(
                canvasWidth = layout.canvasWidth,
                canvasHeight = layout.canvasHeight,
                horizontalPadding = layout.horizontalPadding,
                verticalPadding = layout.verticalPadding,
            )
        )
    }

    // The pixel size is converted back to dp so the Canvas matches the measured layout exactly and
    // overlay coordinates equal layout pixels.
    val widthDp = with(density) { layout.canvasWidth.toDp() }
    val heightDp = with(density) { layout.canvasHeight.toDp() }

    Canvas(
        modifier = modifier.size(widthDp, heightDp),
    ) {
        // The formula is drawn first so the overlay paints on top of it; swapping these would hide
        // selection and cursor.
        LatexRenderer.draw(this, layout, themeColors.backgroundColor)
        overlay?.invoke(this)
    }
}
