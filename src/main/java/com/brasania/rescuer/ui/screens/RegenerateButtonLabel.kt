/*
 * Button label reading the shared regenerating state, showing progress text while
 * regenerateQuestionHints awaits the AI reply.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.RegenerateButtonLabel(regenerating: MutableState<Boolean>) {
    Text(if (regenerating.value) "生成提示中…" else "重新生成提示")
}
