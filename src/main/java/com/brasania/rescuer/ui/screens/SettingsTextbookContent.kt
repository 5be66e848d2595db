/*
 * Renders the settings section for choosing a textbook, with one chip per textbook and a note on
 * what switching does. A chip click does not rebuild anything. It only writes the chosen key into
 * showRebuild, so whoever observes that state decides whether the switch goes ahead.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brasania.rescuer.data.seed.SeedData
import com.brasania.rescuer.settings.AppSettings

@Composable
internal fun ColumnScope.SettingsTextbookContent(
    settings: State<AppSettings>,
    showRebuild: MutableState<String?>,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("内置目录（教材版本）", style = MaterialTheme.typography.titleMedium)
            // Horizontal scrolling keeps all three chips reachable when the row is wider than the
            // screen.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // A click on the already selected chip is ignored, so no rebuild request is raised
                // for the current textbook. For example, with textbook "neu", tapping 同济大学 sets
                // showRebuild to "tongji".
                FilterChip(settings.value.textbook == "tongji",
                    onClick = { if (settings.value.textbook != "tongji") showRebuild.value = "tongji" },
                    label = { Text("同济大学") })
                FilterChip(settings.value.textbook == "neu",
                    onClick = { if (settings.value.textbook != "neu") showRebuild.value = "neu" },
                    label = { Text("东北大学") })
                FilterChip(settings.value.textbook == "yuke",
                    onClick = { if (settings.value.textbook != "yuke") showRebuild.value = "yuke" },
                    label = { Text("预科教材") })
            }
            // Shows the current label from SeedData.label. It warns that a switch keeps existing
            // questions but clears their chapter assignment.
            Text("当前：${SeedData.label(settings.value.textbook)}。切换将重建章节目录：已有题目保留，但章节归属会清空，重新导入或 AI 出题会挂到新目录",
                style = MaterialTheme.typography.bodySmall)
        }
}
