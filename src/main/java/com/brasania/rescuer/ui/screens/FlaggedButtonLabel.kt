/*
 * Button label reading the shared flagged state, so its text switches once flagAndMark or
 * unflagAndUnmark sets it.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.FlaggedButtonLabel(flagged: MutableState<Boolean>) {
    Text(if (flagged.value) "已标记（点此撤销）" else "这题有问题")
}
