package com.hrm.latex.renderer.model

/**
 * 数学内容渲染风格（公式渲染模式）
 *
 * 此枚举控制**布局尺寸**（缩放）。
 *
 * ## 枚举值说明
 *
 * - **DISPLAY**（0）：独立行公式
 * - **TEXT**（0）：行内公式；scriptLevel 与 DISPLAY 相同
 * - **SCRIPT**（1）：一级上下标，字号缩小至 [scaleFactor]=0.7
 * - **SCRIPT_SCRIPT**（2）：二级上下标（指数的指数），字号缩小至 [scaleFactor]=0.5
 */
enum class MathStyle(val scriptLevel: Int) {
    /**
     * DISPLAY and TEXT share scriptLevel 0, so isScript() and scaleFactor() cannot tell them
     * apart.
     */
    DISPLAY(0), TEXT(0), SCRIPT(1), SCRIPT_SCRIPT(2);

    /**
     * 是否处于 script level（上下标层级）。
     *
     * @return [scriptLevel] > 0（SCRIPT 或 SCRIPT_SCRIPT）
     */
    fun isScript(): Boolean = scriptLevel > 0

    /**
     * 获取上下标缩放因子。
     * DISPLAY/TEXT → 1.0, SCRIPT → 0.7, SCRIPT_SCRIPT → 0.5
     */
    fun scaleFactor(): Float = when (this) {
        DISPLAY, TEXT -> 1.0f
        SCRIPT -> 0.7f
        SCRIPT_SCRIPT -> 0.5f
    }

    /**
     * 获取下一层上下标风格。
     * DISPLAY/TEXT → SCRIPT, SCRIPT/SCRIPT_SCRIPT → SCRIPT_SCRIPT
     */
    fun toScript(): MathStyle = when (this) {
        DISPLAY, TEXT -> SCRIPT
        // SCRIPT_SCRIPT maps to itself, so deep nesting stops shrinking at 0.5.
        SCRIPT, SCRIPT_SCRIPT -> SCRIPT_SCRIPT
    }

    /**
     * 分数分子/分母的风格。
     * DISPLAY → TEXT, TEXT → SCRIPT, SCRIPT → SCRIPT_SCRIPT, SCRIPT_SCRIPT → SCRIPT_SCRIPT（不再缩小）
     */
    fun toFractionChild(): MathStyle = when (this) {
        // Fractions step down one level at a time. DISPLAY becomes TEXT (scale 1.0), while
        // toScript() would jump to 0.7.
        DISPLAY -> TEXT
        TEXT -> SCRIPT
        SCRIPT -> SCRIPT_SCRIPT
        SCRIPT_SCRIPT -> SCRIPT_SCRIPT  // 已是最小层级，不再缩小
    }

    /**
     * 获取 Big Operator 上下限的风格，与 [toScript] 相同。
     * DISPLAY/TEXT → SCRIPT, SCRIPT/SCRIPT_SCRIPT → SCRIPT_SCRIPT
     */
    fun toLimit(): MathStyle = toScript()
}
