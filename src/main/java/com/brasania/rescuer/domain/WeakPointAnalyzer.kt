/*
 * Sorts per-knowledge-point answer counts so the highest error rates come first.
 */
package com.brasania.rescuer.domain

class WeakPointAnalyzer {
    data class Stat(val knowledgePointId: String, val total: Int, val wrong: Int) {
        val errorRate: Double get() = if (total == 0) 0.0 else wrong.toDouble() / total
    }

    /**
     * Equal rates are ordered by more wrong answers, then by ascending id. A total of zero counts
     * as rate 0.
     */
    fun rank(records: List<Stat>): List<Stat> =
        records.sortedWith(
            compareByDescending<Stat> { it.errorRate }
                .thenByDescending { it.wrong }
                .thenBy { it.knowledgePointId }
        )
}
