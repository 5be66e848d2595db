/*
 * Pairs an attempt mode with a total count and a correct count.
 */
package com.brasania.rescuer.data.db

import com.brasania.rescuer.data.model.AttemptMode

data class ModeStat(
    val mode: AttemptMode,
    val total: Int,
    val correct: Int
)
