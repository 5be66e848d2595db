/*
 * Draws one exam record as a row: tapping the text column opens its detail, and the delete button
 * removes the record in a coroutine and then increments the shared refresh counter.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.data.model.ExamRecord
import com.brasania.rescuer.data.repo.Repository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ColumnScope.ExamRecordCard(
    record: ExamRecord,
    subject: String,
    onOpenDetail: (ExamRecord) -> Unit,
    scope: CoroutineScope,
    repo: Repository,
    refresh: MutableIntState
) {
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column the leftover width, so the delete button stays at the
        // row's end.
        Column(Modifier.weight(1f).clickable { onOpenDetail(record) }) {
            Text(record.title, style = MaterialTheme.typography.titleMedium)
            // For example, score 80, fullScore 100, 20 questions and 45 minutes give "subject ·
            // 80/100 分 · 20 题 · 限45分钟".
            Text(
                "$subject · ${record.score}/${record.fullScore} 分 · ${record.questionCount} 题 · 限${record.durationMinutes}分钟",
                style = MaterialTheme.typography.bodySmall
            )
        }
        TextButton(onClick = {
            scope.launch {
                // The counter rises only after deleteById returns; if it throws, the counter is
                // left unchanged.
                repo.examRecordDao.deleteById(record.id); refresh.intValue++
            }
        }) { Text("删除") }
    }
}
