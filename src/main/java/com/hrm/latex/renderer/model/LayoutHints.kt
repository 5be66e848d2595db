package com.hrm.latex.renderer.model

/**
 * 布局提示,用于优化渲染
 */
data class LayoutHints(
    val bigOpHeightHint: Float? = null,
    val maxLineWidth: Float? = null,            // 最大行宽（用于自动换行）
    val lineBreakingEnabled: Boolean = false,   // 是否启用换行检查
    val preConsumedHeight: Float? = null
)
