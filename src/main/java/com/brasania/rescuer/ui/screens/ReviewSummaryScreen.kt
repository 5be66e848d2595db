/*
 * Shows the results of a finished review round from a ReviewSummary and offers two ways to leave.
 * It reads the counts off the summary (answered against planned, correct, wrong, accuracy, newly
 * mastered, still due) and lays them out in a scrolling column of two cards, with SummaryRow
 * drawing each label and value pair. The screen keeps no state of its own, and the caller handles
 * navigation through the onAnotherRound and onBack callbacks.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.ui.theme.BrutalButton
import com.brasania.rescuer.ui.theme.BrutalCard
import com.brasania.rescuer.ui.theme.BrutalOutlinedButton

@Composable
fun ReviewSummaryScreen(
    summary: ReviewSummary,
    onBack: () -> Unit,
    onAnotherRound: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(24.dp))
        Text("今日复习完成", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(6.dp))
        Text("本轮做完了 ${summary.answered} / ${summary.planned} 道", style = MaterialTheme.typography.bodyMedium)

        Spacer(Modifier.height(20.dp))
        BrutalCard(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SummaryRow("做对", "${summary.correct} 道")
                SummaryRow("做错", "${summary.wrong} 道")
                // Accuracy is printed as given with "%" added, so the summary must already hold a
                // 0 to 100 figure: 8 right out of 10 has to arrive as 80, not 0.8.
                SummaryRow("正确率", "${summary.accuracy}%")
                SummaryRow("新掌握", "${summary.newlyMastered} 道")
            }
        }

        Spacer(Modifier.height(12.dp))
        BrutalCard(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Text("题库里还有 ${summary.stillDue} 道待复习", style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(4.dp))
                // The hint depends on stillDue: any positive count invites the user to continue
                // now or come back tomorrow, while zero or less shows the all-done message.
                Text(
                    if (summary.stillDue > 0) "可以现在接着做，也可以明天再来 —— 到期的题会自动排进队列。"
                    else "今天的错题都过完了，收工。",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        Spacer(Modifier.height(24.dp))
        Box(modifier = Modifier.fillMaxWidth()) {
            // The another-round button appears only while questions are still due, matching the
            // hint above. When stillDue is 0 the Box stays empty and takes no height, so only the
            // back button remains.
            if (summary.stillDue > 0) {
                BrutalButton(onAnotherRound, modifier = Modifier.fillMaxWidth()) { Text("再做一轮") }
            }
        }
        Spacer(Modifier.height(8.dp))
        BrutalOutlinedButton(onBack, modifier = Modifier.fillMaxWidth()) { Text("返回复习首页") }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun SummaryRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weight gives the label all spare width, which pushes the value to the row's right
        // edge.
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.End)
    }
}
