/*
 * Shows a row label that reads as checked in with a tick when checkedToday is true, and otherwise
 * as the plain check-in prompt.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CheckedTodayLabel(checkedToday: Boolean) {
    Text(if (checkedToday) "已打卡 ✓" else "打卡")
}
