package com.hrm.latex.renderer.utils

/**
 * Geometry of a vertical delimiter.
 */
internal data class VerticalDelimiterGeometry(
    val width: Float,
    val height: Float,
    val strokeWidth: Float,
    /** Centers of the strokes. */
    val lineCenters: List<Float>
)
