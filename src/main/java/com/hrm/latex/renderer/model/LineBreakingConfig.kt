/*
 * Holds a line-breaking on/off switch and an optional maximum width, both off or null by default.
 */
package com.hrm.latex.renderer.model

data class LineBreakingConfig(
    val enabled: Boolean = false,
    val maxWidth: Float? = null
)
