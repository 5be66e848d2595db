/*
 * Shows a button caption with the number of days that can be made up, using only the list's size,
 * so an empty list shows 0.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.MakeUpButtonLabel(makeUpCandidates: List<Long>) {
    Text("补卡（可补 ${makeUpCandidates.size} 天）")
}
