/*
 * Label for the AI answer button that shows progress text while solving is true.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable private fun RowScope.SolveAnswerLabel(solving: MutableState<Boolean>) {
    Text(if (solving.value) "AI 求解中…" else "让 AI 补上答案")
}
