/*
 * Pairs one time period with its questions; label and count are derived from them.
 */
package com.brasania.rescuer.domain.service

import com.brasania.rescuer.data.model.Question

/** 单个时间段分组。纯领域模型，零 Android 依赖。 */
data class MistakeGroup(val period: MistakePeriod, val questions: List<Question>) {
    val label: String get() = period.label
    val count: Int get() = questions.size
}
