/*
 * Four time buckets for grouping mistakes, each with its display label.
 */
package com.brasania.rescuer.domain.service

/** 错题分组的时间段。纯领域，零 Android 依赖。 */
enum class MistakePeriod(val label: String) {
    TODAY("今天"),
    YESTERDAY("昨天"),
    THIS_WEEK("本周"),
    EARLIER("更早")
}
