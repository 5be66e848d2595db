package com.brasania.rescuer.ui.screens

/**
 * 本轮复习结束后的汇总。
 */
data class ReviewSummary(
    /** 计划的题目数。 */
    val planned: Int,
    /** 答对次数。 */
    val correct: Int,
    /** 答错次数。 */
    val wrong: Int,
    /** 复习结束时仍然到期的题目数。 */
    val stillDue: Int,
    /** 本轮新进入「已掌握」的题目数。 */
    val newlyMastered: Int,
) {
    /** 已作答数 = 答对 + 答错。 */
    val answered: Int get() = correct + wrong
    /** 答对率（0～100）。 */
    val accuracy: Int get() = if (answered == 0) 0 else correct * 100 / answered
}
