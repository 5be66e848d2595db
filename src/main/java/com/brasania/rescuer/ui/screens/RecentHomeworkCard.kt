/*
 * Renders one homework as a clickable card showing its name, a summary line, a progress bar and a
 * completion percentage. The summary line, bar and percentage label all read from the same
 * progress value, so they stay consistent with each other.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.ui.theme.BrutalCard

// ---------------------------------------------------------------------------
// 首页
// ---------------------------------------------------------------------------

@Composable
internal fun RecentHomeworkCard(row: HomeworkRow, onClick: () -> Unit) {
    val hw = row.homework
    val p = row.progress
    // The click handler is on the whole card, so tapping anywhere on it calls onClick.
    BrutalCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Text(hw.name, style = MaterialTheme.typography.titleMedium)
            Text(
                buildString {
                    // The source name and its separator are left out when the name is blank or
                    // only whitespace.
                    if (hw.sourceName.isNotBlank()) append("${hw.sourceName} · ")
                    append("${p.total} 道题")
                    // The attempted and correct counts appear only once at least one question has
                    // been attempted.
                    if (p.attempted > 0) append(" · 做过 ${p.attempted} · 对 ${p.solved}")
                },
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(progress = { p.ratio }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(2.dp))
            // toInt truncates rather than rounds, so a ratio of 0.678 shows as 67%.
            Text(
                "完成度 ${(p.ratio * 100).toInt()}%（做过 ${p.attempted} / ${p.total}）",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
