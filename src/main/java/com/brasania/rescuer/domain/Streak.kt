/*
 * Turns practice timestamps into Beijing-time day numbers and counts the consecutive days that end
 * on the most recent practice day. Helper methods turn day numbers back into Beijing midnight
 * timestamps for weekday and date labels.
 */
package com.brasania.rescuer.domain

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * 连续学习天数。对做题时间戳取「北京时间自然日」，从最近做题的那一天起往前数，
 * 按天严格连续（中间不能跳过一天）。
 */
object Streak {
    private const val DAY_MS = 86_400_000L
    /**
     * Adding this offset before dividing puts day boundaries at Beijing midnight. Timestamp 0
     * (08:00 Beijing) gives day 0, and dayToTimestamp(0) = -28,800,000 gives Beijing midnight
     * back.
     */
    private const val GMT8_OFFSET_MS = 8L * 3600L * 1000L
    private val CN_ZONE = ZoneOffset.ofHours(8)

    /** 毫秒时间戳 → 北京时间自然日编号；同一天得到同一个数。 */
    fun normalizeDay(timestamp: Long): Long =
        (timestamp + GMT8_OFFSET_MS) / DAY_MS

    /** 由已算好的日编号集合算连续天数。 */
    fun computeFromDays(days: Collection<Long>): Int =
        compute(days.map { dayToTimestamp(it) })

    /** 由日编号拿星期标签：一二三四五六日。 */
    fun weekdayLabel(day: Long): String {
        // The value runs from Monday=1 to Sunday=7, which matches the order of the label list.
        val i = Instant.ofEpochMilli(dayToTimestamp(day)).atZone(CN_ZONE).dayOfWeek.value // 1..7
        return listOf("一", "二", "三", "四", "五", "六", "日")[i - 1]
    }

    /** 由日编号拿展示用日期，如「5月27日」。 */
    fun dateLabel(day: Long): String =
        Instant.ofEpochMilli(dayToTimestamp(day)).atZone(CN_ZONE)
            .format(MD_FORMAT)

    /** 日编号 → 该自然日 0 点（北京时间）转回毫秒，用于取星期/日期。 */
    fun dayToTimestamp(day: Long): Long = day * DAY_MS - GMT8_OFFSET_MS

    private val MD_FORMAT = DateTimeFormatter.ofPattern("M月d日")

    /** @param timestamps 做题时间戳（毫秒，任意顺序）*/
    fun compute(timestamps: List<Long>): Int {
        if (timestamps.isEmpty()) return 0
        // The sorted set drops duplicate days, so the days are distinct and in descending order.
        val days = timestamps.map { normalizeDay(it) }.toSortedSet().reversed()
        // 从最近做题的那一天起往前数
        val newest = days.first()
        var count = 1
        var expected = newest - 1
        for (d in days.drop(1)) {
            if (d == newest) continue // 同一天的重复记录，忽略
            // Example: days 10, 9 and 7 give count 2, because the loop stops at the gap before 7.
            // The streak does not have to reach today.
            if (d == expected) { count++; expected-- } else break
        }
        return count
    }
}
