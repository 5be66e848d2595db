/*
 * Renders the homework home page: a load pulls every homework from HomeworkService along with its
 * progress, then sums question counts into one overall completion bar, shows the first
 * RECENT_LIMIT rows as cards, and ends with a button to the full list. The load runs in a
 * LaunchedEffect keyed on regenKey, so changing that key reloads everything. Until it finishes,
 * loaded stays false: the summary shows a placeholder, the recent block is hidden and the button
 * is disabled.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.data.model.Homework
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.domain.service.HomeworkService
import com.brasania.rescuer.ui.theme.BrutalButton
import com.brasania.rescuer.ui.theme.BrutalCard

// 「最近作业」块最多露出的作业份数。
private const val RECENT_LIMIT = 3

/**
 * 作业首页：总体完成度 = 所有作业进度聚合 → LinearProgressIndicator；
 * 「最近作业」块露前 [RECENT_LIMIT] 张卡；
 * 底部 CTA 跳全部作业列表。
 */
@Composable
fun HomeworkHomeScreen(
    repo: Repository,
    onOpen: (Homework) -> Unit,
    onViewAll: () -> Unit,
    regenKey: Any? = null,
) {
    // A new repo builds a new service, but the load below is keyed only on regenKey, so a repo
    // change alone does not rerun it.
    val svc = remember(repo) { HomeworkService(repo) }
    val rows = remember { mutableStateOf<List<HomeworkRow>>(emptyList()) }
    val loaded = remember { mutableStateOf(false) }
    LaunchedEffect(regenKey) {
        // Progress is fetched per homework. rows and loaded are set together only after the whole
        // list is built, so the UI never sees a partial list.
        svc.list().map { hw -> HomeworkRow(hw, svc.progress(hw.id)) }.also {
            rows.value = it
            loaded.value = true
        }
    }
    val all = rows.value
    // Totals are question counts across all homeworks. For example, 10 and 5 questions with 4 and
    // 5 attempted give 9 / 15 = 0.6, shown as 60%. toInt truncates, so 2 / 3 shows 66%.
    val total = all.sumOf { it.progress.total }
    val attempted = all.sumOf { it.progress.attempted }
    // 总体完成度 = 已答题目数 / 总题目数；没总数时退进度条的 0。
    val overallProgress = if (total > 0) attempted.toFloat() / total.toFloat() else 0f
    // take returns the whole list when it has fewer than RECENT_LIMIT rows, in the order list()
    // returned them.
    val recent = all.take(RECENT_LIMIT)

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("作业", Modifier.fillMaxWidth(), style = MaterialTheme.typography.headlineMedium)
        Text(
            "怎么建作业：导入资料或 AI 出题后，会弹一句「加进作业吗」—— 选它，这批题就直接成一份作业。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 4.dp),
        )
        Spacer(Modifier.height(12.dp))

        // ── 总体完成度 ──
        BrutalCard(Modifier.fillMaxWidth()) {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                Text("总览", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(6.dp))
                // Three states: still loading, loaded with no homework, or loaded with rows to
                // summarise.
                if (!loaded.value) {
                    Text("正在统计…", style = MaterialTheme.typography.bodySmall)
                } else if (all.isEmpty()) {
                    Text("还没有作业。导入一批题之后会问你要不要把它们放进一个作业里。", style = MaterialTheme.typography.bodyMedium)
                } else {
                    Text("共 ${all.size} 份作业 · $total 道题", style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(8.dp))
                    LinearProgressIndicator(
                        progress = { overallProgress },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "总体完成度 ${(overallProgress * 100).toInt()}%（做过 $attempted / $total）",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        // ── 最近作业（只露前 RECENT_LIMIT 份）──
        if (loaded.value && recent.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text("最近作业", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // The total is shown only when some homeworks are hidden. With 5 homeworks and
                // RECENT_LIMIT 3, it reads 共 5 份.
                if (all.size > recent.size) {
                    Text(
                        "共 ${all.size} 份",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            for (row in recent) {
                // Keyed on the row and the callback, so each card keeps the same click lambda
                // across recompositions until either one changes.
                val open = remember(row, onOpen) { { onOpen(row.homework) } }
                RecentHomeworkCard(row, onClick = open)
                Spacer(Modifier.height(8.dp))
            }
        }

        Spacer(Modifier.height(8.dp))
        // Enabled only once loading is done and at least one homework exists. The label carries
        // the count only when more homeworks exist than the recent block shows.
        BrutalButton(onClick = onViewAll, modifier = Modifier.fillMaxWidth(), enabled = loaded.value && all.isNotEmpty()) {
            Text(if (all.size > recent.size) "查看全部作业（${all.size}）" else "选择作业")
        }
        // Shown only in the loaded-but-empty state, alongside the disabled button above.
        if (loaded.value && all.isEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text("建好作业后这里会出现入口。", style = MaterialTheme.typography.bodySmall)
        }
    }
}
