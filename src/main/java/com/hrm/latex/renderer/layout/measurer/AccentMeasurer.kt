/*
 * Computes where an accent and its base sit vertically, as offsets from the top of the combined
 * box.
 */
package com.hrm.latex.renderer.layout.measurer

internal fun calculateKaTeXAccentVerticalPlacement(
    baseHeight: Float,
    baseDepth: Float,
    accentHeight: Float,
    accentDepth: Float,
    xHeight: Float
): AccentVerticalPlacement {
    // The accent overlaps the base by up to xHeight. For example, base height 10, xHeight 4,
    // accent height 5 and depth 1 give baseTop 6, accentTop 12, contentY 2 and accentY 0.
    val baseTop = baseHeight - minOf(baseHeight, xHeight)
    val accentTop = baseTop + accentHeight + accentDepth
    val contentHeight = maxOf(baseHeight, accentTop)
    return AccentVerticalPlacement(
        totalHeight = contentHeight + baseDepth,
        baseline = contentHeight,
        contentY = contentHeight - baseHeight,
        accentY = contentHeight - accentTop
    )
}
