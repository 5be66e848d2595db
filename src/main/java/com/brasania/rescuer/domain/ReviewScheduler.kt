/*
 * Computes spaced-repetition progress from an integer stage and epoch-millisecond timestamps, with
 * no other state than the immutable interval list. `advance` is the core rule: a correct answer
 * raises the stage by one and a wrong one drops it by `WRONG_STEP_BACK`. `nextDueAt` and
 * `describeAdvance` build on `advance`, while `dueAtForStage` and `masteryOf` read a stored stage
 * directly. Days become milliseconds by multiplying by 86,400,000.
 */
package com.brasania.rescuer.domain

/**
 * 间隔重复调度器 —— 纯逻辑，无 Android / IO 依赖。
 *
 * 进度档位：所有菜单统一使用 [0..stageCount]
 *   - 0：未学会 / 待排期
 *   - 1..stageCount-1：学习中
 *   - stageCount：已掌握
 *
 * 推进规则：
 *   - 答对且已掌握 → 保持已掌握，下次回访固定 [MASTERED_RECALL_DAYS] 天后
 *   - 答对          → 进度 +1，按原档间隔复习
 *   - 答错          → 回退 [WRONG_STEP_BACK] 档（至 0），按新档间隔复习
 */
class ReviewScheduler(
    private val intervalsDays: List<Int> = DEFAULT_INTERVALS,
) {
    /**
     * Validation here means any instance has at least one interval, so `first()`, `last()` and
     * `stageCount >= 1` hold everywhere below.
     */
    init {
        require(intervalsDays.isNotEmpty()) { "间隔档位不能为空" }
        require(intervalsDays.all { it > 0 }) { "间隔天数必须为正" }
    }

    /** 指定档位对应的复习间隔（天）。 */
    fun intervalForStage(stage: Int): Int = when {
        // Negative stages fall back to the shortest interval instead of throwing.
        stage < 0 -> intervalsDays.first()
        // A stage at or past the list size gets the longest interval; the mastered stage itself is
        // scheduled by `MASTERED_RECALL_DAYS` instead.
        stage >= intervalsDays.size -> intervalsDays.last()
        else -> intervalsDays[stage]
    }

    /** 是否已达最高档（即“已掌握”）。 */
    fun isMastered(stage: Int): Boolean = stage >= intervalsDays.size

    /** 将任意档位映射到统一掌握分类。 */
    fun masteryOf(stage: Int): MasteryState = when {
        stage <= 0 -> MasteryState.UNMASTERED
        stage >= intervalsDays.size -> MasteryState.MASTERED
        else -> MasteryState.LEARNING
    }

    /** 越界档位收敛到合法进度范围 [0..stageCount]。 */
    fun clampStage(stage: Int): Int = stage.coerceIn(0, intervalsDays.size)

    /**
     * 指定档位的绝对到期时刻；已掌握则固定 [MASTERED_RECALL_DAYS] 天后回访。
     */
    fun dueAtForStage(stage: Int, nowEpochMillis: Long): Long {
        // Clamping first lets a stored stage outside 0..stageCount still produce a due time.
        val s = clampStage(stage)
        return if (isMastered(s)) {
            masteredRecallAt(nowEpochMillis)
        } else {
            // With the defaults, stage 2 is due 4 days from now.
            nowEpochMillis + intervalForStage(s) * 86_400_000L
        }
    }

    /** 距离最高档（即“已掌握”）还差几次答对；已掌握为 0。 */
    fun remainingToMaster(stage: Int): Int = (intervalsDays.size - stage).coerceAtLeast(0)

    /** 进度总格数（等于档位数量），用于 [0..stageCount] 的统一展示。 */
    val stageCount: Int get() = intervalsDays.size

    /**
     * 推进一次进度，返回 (新进度, 距下次复习天数)。
     *
     * 已掌握再刷对仍为已掌握；未掌握刷对进度 +1，满档即达标。
     * 刷错回退 [WRONG_STEP_BACK] 档（至 0）。
     */
    fun advance(stage: Int, correct: Boolean): Pair<Int, Int> {
        // Clamping means a negative stored stage answered correctly moves to 1, not 0.
        val clamped = clampStage(stage)
        return if (correct) {
            if (isMastered(clamped)) {
                stageCount to MASTERED_RECALL_DAYS
            } else {
                val next = clamped + 1
                // The interval comes from the stage being left, not the new one. With the
                // defaults, stage 0 gives (1, 1 day) and stage 5 gives (6, 30 days), which is
                // mastered.
                next to intervalForStage(clamped)
            }
        } else {
            // With the defaults, stage 3 wrong gives (1, 2 days), and stage 1 wrong floors at (0,
            // 1 day).
            val next = (clamped - WRONG_STEP_BACK).coerceAtLeast(0)
            next to intervalForStage(next)
        }
    }

    /** 推进后的绝对到期时间（Epoch 毫秒）。 */
    fun nextDueAt(stage: Int, correct: Boolean, nowEpochMillis: Long): Long =
        nowEpochMillis + advance(stage, correct).second * 86_400_000L

    /** 推进后的人话描述，如“进度 1/6 → 2/6 · 2 天后再复习”。 */
    fun describeAdvance(from: Int, correct: Boolean): String {
        val stage = clampStage(from)
        val (next, days) = advance(stage, correct)
        return if (correct) {
            // Mastery is judged on the new stage, so the step that first reaches `stageCount`
            // already uses the mastered wording.
            if (isMastered(next)) {
                "已掌握 ✓ 进度 $stage/${stageCount} → $next/$stageCount · ${days} 天后回访"
            } else {
                "进度 $stage/${stageCount} → $next/$stageCount · ${days} 天后再复习"
            }
        } else {
            "进度 $stage/${stageCount} → $next/$stageCount · ${days} 天后重刷"
        }
    }

    /** 距离下次复习的倒计时描述（基于绝对到期时间）。 */
    fun describeDueIn(nextReviewAt: Long?, nowEpochMillis: Long): String {
        nextReviewAt ?: return "未排期"
        val diffMs = nextReviewAt - nowEpochMillis
        if (diffMs <= 0) return "今天到期"
        // 按整天向上取整
        val days = ((diffMs + 86_399_999L) / 86_400_000L).toInt()
        return if (days <= 1) "明天复习" else "$days 天后复习"
    }

    /** 已掌握后的回访时刻（固定 [MASTERED_RECALL_DAYS] 天）。 */
    fun masteredRecallAt(nowEpochMillis: Long): Long =
        nowEpochMillis + MASTERED_RECALL_DAYS * 86_400_000L

    companion object {
        /** 默认 6 档：第 1/2/4/7/15/30 天。 */
        val DEFAULT_INTERVALS: List<Int> = listOf(1, 2, 4, 7, 15, 30)

        /** 已掌握再刷回访间隔天数。 */
        const val MASTERED_RECALL_DAYS: Int = 90

        /** 答错退回节点数量。 */
        const val WRONG_STEP_BACK: Int = 2

        /** 由用户设置构造；空列表或含非正数时回退默认。 */
        fun fromSettings(intervals: List<Int>): ReviewScheduler =
            if (intervals.isEmpty() || intervals.any { it <= 0 }) {
                // Applying the same checks as the `init` block means settings input never makes
                // the constructor throw.
                ReviewScheduler()
            } else {
                ReviewScheduler(intervals)
            }

        /**
         * 判断是否到期：与现在的真实时间比较，只用时间戳。
         */
        fun isDue(nextReviewAtEpochMillis: Long, nowEpochMillis: Long): Boolean =
            nextReviewAtEpochMillis <= nowEpochMillis
    }
}
