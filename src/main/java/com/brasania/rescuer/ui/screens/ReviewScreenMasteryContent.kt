/*
 * Draws a mastery-stage picker for one review question: a status line, a chip for each stage from
 * 0 through masterRounds, and a mastered button once cur reaches masterRounds. Clicks launch
 * coroutines in the caller's scope that call setMasteryStage or markMastered with the shared
 * stageTarget and reload state.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brasania.rescuer.data.model.Question
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.domain.ReviewScheduler
import com.brasania.rescuer.ui.theme.BrutalOutlinedButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun MasteryContent(
    question: Question,
    cur: Int,
    masterRounds: Int,
    scheduler: ReviewScheduler,
    repo: Repository,
    stageTarget: MutableState<Question?>,
    reload: MutableIntState,
    scope: CoroutineScope,
) {
    Column {
        // The heading label goes through scheduler.masteryOf(cur), while the chip labels pass
        // their stage number straight to masteryLabel.
        Text(
            "现在是「${masteryLabel(scheduler.masteryOf(cur))}」（第 $cur/$masterRounds 档）",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "调到第几档？档位越高、下次复习越晚。调到 $masterRounds 档即视为已掌握。",
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(10.dp))
        // Stages run 0 through masterRounds inclusive, so masterRounds = 4 gives five chips; only
        // the chip equal to cur is selected, yet any chip click sets its stage.
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            (0..masterRounds).forEach { r ->
                FilterChip(
                    selected = r == cur,
                    onClick = { scope.launch { setMasteryStage(repo, question, r, stageTarget, reload) } },
                    label = { Text(masteryLabel(r)) },
                )
            }
        }
        // With >=, the button also shows if cur exceeds masterRounds.
        if (cur >= masterRounds) {
            Spacer(Modifier.height(10.dp))
            BrutalOutlinedButton(
                onClick = { scope.launch { markMastered(repo, question, stageTarget, reload) } },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("已经掌握了，移出该小题的重复练习") }
        }
    }
}
