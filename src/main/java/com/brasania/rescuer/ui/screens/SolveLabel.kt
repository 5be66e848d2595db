package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 求解按钮文案随 solving 状态切换。 */
@Composable fun RowScope.SolveLabel(solving: MutableState<Boolean>) =
    Text(if (solving.value) "AI 求解中…" else "这题没答案，点我让 AI 求解")
