package com.hrm.latex.renderer.layout

import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * 以 baseline 为基准定位的已测量节点布局。
 *
 * baseline 是主基线的 y 坐标，相对于节点顶部。
 *
 * @param width 宽度（像素）
 * @param height 总高度（像素）
 * @param baseline 主基线在节点顶部下方 baseline 像素处
 * @param italicCorrection 意大利体修正量（像素）
 * @param draw 渲染函数，参数：(DrawScope, offsetX, offsetY)
 */
class NodeLayout(
    val width: Float,
    val height: Float,
    val baseline: Float,
    val italicCorrection: Float = 0f,
    val draw: DrawScope.(Float, Float) -> Unit
) {
    /**
     * EMPTY is a getter, so every read builds a new zero-size layout whose draw does nothing. Two
     * reads are never the same instance.
     */
    companion object {
        /** 不可见的空占位符，每次访问都创建新实例 */
        internal val EMPTY: NodeLayout
            get() = NodeLayout(0f, 0f, 0f, draw = { _, _ -> })
    }
}
