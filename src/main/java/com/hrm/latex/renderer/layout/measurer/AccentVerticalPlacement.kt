/*
 * Box height, baseline, and content and accent offsets from the box top.
 */
package com.hrm.latex.renderer.layout.measurer

data class AccentVerticalPlacement(
    val totalHeight: Float,
    val baseline: Float,
    val contentY: Float,
    val accentY: Float
)
