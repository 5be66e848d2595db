/*
 * Marks answers CONFIRMED only when all of them normalize to one non-blank string; otherwise they
 * are SUSPECT.
 */
package com.brasania.rescuer.domain

/**
 * 交叉验证：多路答案归一化后判等，给出验证状态。
 *
 * - 全员一致（且非空）：CONFIRMED
 * - 无答案 / 有分歧 / 全空：SUSPECT
 */
class CrossValidator(
    private val normalizer: (String) -> String = { LatexNormalizer.normalize(it) }
) {
    fun judge(answers: List<String>): VerifyStatus {
        if (answers.isEmpty()) return VerifyStatus.SUSPECT
        // A single non-blank answer counts as CONFIRMED.
        val normalized = answers.map(normalizer).distinct()
        return if (normalized.size == 1 && normalized.first().isNotBlank()) {
            VerifyStatus.CONFIRMED
        } else {
            VerifyStatus.SUSPECT
        }
    }
}
