package com.hrm.latex.renderer.layout

import com.hrm.latex.renderer.model.HighlightRange

/**
 * measure() 计算出的布局信息，供 draw() 直接消费。
 */
class LatexRenderResult(
    val layout: NodeLayout,
    val horizontalPadding: Float,
    val verticalPadding: Float,
    val canvasWidth: Float,
    val canvasHeight: Float,
    val highlightRects: List<Pair<HighlightRect, HighlightRange>>
)
