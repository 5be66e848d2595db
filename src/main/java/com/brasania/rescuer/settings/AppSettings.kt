package com.brasania.rescuer.settings

import com.brasania.rescuer.domain.DraftInk
import kotlinx.serialization.Serializable

/**
 * 设置中心（本地数据模型）。
 * 提醒 / 复习 / 出题 / 主题与外观 / 签到。
 */
@Serializable
data class AppSettings(
    // —— 提醒 ——
    val remindEnabled: Boolean = false,
    val remindHour: Int = 20,
    val remindMinute: Int = 0,
    // —— 复习 ——
    val dailyReviewLimit: Int = 20,
    /** 间隔重复复习间隔档位（天）。 */
    val reviewIntervals: List<Int> = listOf(1, 2, 4, 7, 15, 30),
    val variantAfterCorrect: Boolean = false,
    // —— 出题 ——
    val dailyNewLimit: Int = 10,
    val examMinutes: Int = 60,
    val hintLevels: Int = 3,
    val crossVerify: Boolean = true,
    val crossVerifyTimes: Int = 2,
    // —— 主题与外观 ——
    val theme: String = "cream",
    val fontSize: Int = 16,
    /** 画笔颜色（ARGB）与粗细（逻辑 dp）。 */
    val penColorArgb: Int = DraftInk.DEFAULT_PEN_COLOR_ARGB,
    val penWidthDp: Float = DraftInk.DEFAULT_PEN_WIDTH_DP,
    /** 高亮笔颜色（ARGB）与粗细（逻辑 dp）。 */
    val highlightColorArgb: Int = DraftInk.DEFAULT_HIGHLIGHT_COLOR_ARGB,
    val highlightWidthDp: Float = DraftInk.DEFAULT_HIGHLIGHT_WIDTH_DP,
    // —— 签到（连续天数）——
    val checkInStreak: Int = 0,
    val lastCheckInDay: Long = 0L,
    val checkInDays: Set<Long> = emptySet(),
    /** 当前教材；默认 tongji。 */
    val textbook: String = "tongji",
    // —— AI 出题 ——
    /** 是否已出现过「AI 出题隐私提示」。 */
    val aiPrivacyShown: Boolean = false,
    // —— 首启是否已走完引导 ——
    val onboarded: Boolean = false,
    /** 引导里选的年级与考试层次。 */
    val grade: String = "",
    val examLevel: String = "",
    /** 上次的草稿作用域（练习导航的 draft base），下次启动从这里接着。 */
    val lastDraftBase: String? = null,
)
