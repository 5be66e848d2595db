package com.hrm.latex.renderer.layout

/**
 * Lightweight numbering state for a single layout pass.
 */
class EquationNumberingState(
    val labelToNumber: Map<String, String>,
) {
    private var counter: Int = 0

    /**
     * The first call returns "1". Every call uses up a number, so call it once per numbered entry.
     */
    fun nextNumber(): String {
        counter += 1
        return counter.toString()
    }

    /**
     * Returns null for any label not present at construction. Numbers handed out by nextNumber are
     * never added here.
     */
    fun resolveLabel(key: String): String? = labelToNumber[key]
}
