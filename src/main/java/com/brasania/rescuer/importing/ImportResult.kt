package com.brasania.rescuer.importing

/**
 * Result of an import: the number of imported questions, their ids and the
 * source name. [failed] = true marks an import that was rejected.
 */
data class ImportResult(
    val count: Int,
    val questionIds: List<Long>,
    val sourceName: String,
    val failed: Boolean = false,
) {
    /**
     * Uses count, not questionIds; negative counts also read as empty.
     */
    val isEmpty: Boolean get() = count <= 0

    companion object {
        /**
         * Shared failure value whose zero count also makes isEmpty true.
         */
        val FAILED = ImportResult(count = 0, questionIds = emptyList(), sourceName = "", failed = true)
    }
}
