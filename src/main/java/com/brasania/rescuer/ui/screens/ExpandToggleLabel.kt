/*
 * Shows a small-type caption for an expand toggle inside a row, reading the caller's MutableState
 * without ever writing it.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

@Composable
internal fun RowScope.ExpandToggleLabel(expandedState: MutableState<Boolean>) {
    // Reading through the delegate makes this label recompose whenever the caller flips the state,
    // switching between the collapse text and the 7-day text.
    val expanded by expandedState
    Text(
        if (expanded) "收起 ▴" else "7 天 ▾",
        style = MaterialTheme.typography.labelSmall,
    )
}
