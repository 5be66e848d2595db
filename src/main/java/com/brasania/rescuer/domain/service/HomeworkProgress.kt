package com.brasania.rescuer.domain.service

/**
 * 作业完成进度：total=作业题数，attempted=已作答题数，solved=做对题数。
 * 纯领域模型，零 Android 依赖。
 */
data class HomeworkProgress(
    val total: Int,
    val attempted: Int,
    val solved: Int
) {
    /** 完成率：已作答 / 总数 */
    val ratio: Float get() = if (total <= 0) 0f else attempted.toFloat() / total
    /** 作答正确率（相对已作答） */
    val accuracy: Float get() = if (attempted <= 0) 0f else solved.toFloat() / attempted
}
