/*
 * Chooses the start button's label: a preparing notice while review starts, which wins over
 * allDone, then "another batch", else the remaining count.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class DueTodayLabel(private val startingReview: Boolean, private val allDone: Boolean, private val remaining: Int) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            if (startingReview) "准备中…"
            else if (allDone) "再复习一批"
            else "开始刷题（剩 $remaining 道）"
        )
    }
}
