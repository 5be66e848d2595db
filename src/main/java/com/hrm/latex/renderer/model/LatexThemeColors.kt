package com.hrm.latex.renderer.model

import androidx.compose.ui.graphics.Color

/**
 * LaTeX 渲染颜色配置
 *
 * 控制公式内容的前景色和背景色。
 *
 * @property color 前景色（公式文字 / 线条颜色）
 * @property backgroundColor 背景色（默认透明）
 */
data class LatexThemeColors(
    val color: Color,
    val backgroundColor: Color = Color.Transparent
)
