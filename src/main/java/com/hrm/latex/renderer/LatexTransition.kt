package com.hrm.latex.renderer

/**
 * 过渡动画类型
 */
enum class LatexTransition {
    /** 交叉淡入淡出 */
    CROSSFADE,
    /** 新页从底部滑入 */
    SLIDE_UP,
    /** 新页从顶部滑入 */
    SLIDE_DOWN,
    /** 滑动 + 淡入 — 竖直滑动 + 透明度渐变 */
    FADE_SLIDE,
}
