/*
 * Shows a study statistics screen. A one-shot effect reads figures from StatisticsService and the
 * repository into remembered state, and the layout recomposes from that state. The layout picks
 * one of three branches: a loading line, an empty-state card when no attempts exist, or the full
 * view with three stat boxes, a mastery progress bar and up to five weak knowledge points. Each
 * weak point carries a button that passes its id to onGoPractice. StatBox is the shared card used
 * for the three headline numbers.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.domain.service.StatisticsService
import com.brasania.rescuer.ui.theme.BrutalButton
import com.brasania.rescuer.ui.theme.BrutalCard
import com.brasania.rescuer.ui.theme.BrutalProgressBar

/** 学习统计 — 正确率 / 掌握度进度 / 连续打卡 + 薄弱考点 → 只练这个。 */
@Composable
fun StatisticsScreen(repo: Repository, onBack: () -> Unit, onGoPractice: (Long) -> Unit = {}) {
    // -1.0 marks "not loaded yet". The layout tests only this value for the loading branch, so the
    // screen leaves that branch once the effect assigns correctRate.
    var correctRate by remember { mutableStateOf(-1.0) }
    var mastery by remember { mutableStateOf(0.0) }
    var streakDays by remember { mutableIntStateOf(0) }
    var totalAttempts by remember { mutableIntStateOf(0) }
    // (knowledgePointId, name, wrongCount)
    var weak by remember { mutableStateOf<List<Triple<Long, String, Int>>>(emptyList()) }

    // Keyed on Unit, so it runs once when the screen enters composition and is not restarted by
    // recomposition. Each assignment below updates state that the Column reads.
    LaunchedEffect(Unit) {
        // The service is built from the same repo, so its figures and the attempt and
        // knowledge-point lists below come from one data source.
        val stats = StatisticsService(repo)
        correctRate = stats.correctRate()
        mastery = stats.masteryProgress()
        streakDays = stats.streak()
        // Loads every attempt row just to count them. A count of 0 selects the empty-state branch
        // even after loading finishes.
        totalAttempts = repo.attemptDao.getAll().size
        // Maps id to name for the weak-point lookup. If two rows shared an id, associate would
        // keep the last one.
        val kps = repo.knowledgePointDao.getAll().associate { it.id to it.name }
        // Points never answered wrong are not weak; the first five left keep weakPoints() order.
        // Ids with no knowledge point fall back to "未归类".
        weak = stats.weakPoints().filter { it.second > 0 }.take(5).map { (kpId, cnt) ->
            Triple(kpId, kps[kpId] ?: "未归类", cnt)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Text("←") }
            Text("学习统计", style = MaterialTheme.typography.headlineMedium)
        }

        // The loading check comes first, so the empty-state card can only show after correctRate
        // has been set to a value of 0 or more.
        if (correctRate < 0.0) {
            Text("正在统计…", style = MaterialTheme.typography.bodySmall)
        } else if (totalAttempts == 0) {
            // 空状态：还没有作答记录
            BrutalCard(modifier = Modifier.fillMaxWidth()) {
                Text("还没有作答记录，先去拍一道题开始吧。", modifier = Modifier.padding(14.dp))
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // toInt() truncates rather than rounds. For example, a rate of 0.876 becomes 87.6,
                // which is shown as 87%.
                StatBox("正确率", "${(correctRate * 100).toInt()}%", Modifier.weight(1f))
                StatBox("掌握度", "${(mastery * 100).toInt()}%", Modifier.weight(1f))
                StatBox("连续打卡", "$streakDays 天", Modifier.weight(1f))
            }
            BrutalCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("题库掌握进度", style = MaterialTheme.typography.titleSmall)
                    // The bar takes the same mastery fraction as the percentage box, converted to
                    // Float.
                    BrutalProgressBar(progress = mastery.toFloat(), modifier = Modifier.fillMaxWidth())
                    Text(
                        "共作答 $totalAttempts 次 · 掌握度按题库里标记为「已掌握」的题算",
                        style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // This heading is always shown in the loaded state, even when the list below is empty.
            Text("薄弱考点（错得最多的）", style = MaterialTheme.typography.titleMedium)
            if (weak.isEmpty()) {
                Text("暂时没有薄弱考点 —— 保持住。", style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                // The Triple is destructured in the order built in the effect: id, display name,
                // wrong count.
                weak.forEach { (kpId, name, cnt) ->
                    BrutalCard(modifier = Modifier.fillMaxWidth()) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(name, style = MaterialTheme.typography.titleSmall)
                                Text("错过 $cnt 次", style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            // onGoPractice defaults to a no-op, so this button does nothing
                            // unless the caller supplies a handler.
                            BrutalButton(onClick = { onGoPractice(kpId) }) { Text("只练这个") }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the value in a large style above a smaller label. The caller's modifier goes to the card,
 * so the weight(1f) passed by each of the three boxes splits the Row's width equally.
 */
@Composable
private fun StatBox(label: String, value: String, modifier: Modifier = Modifier) {
    BrutalCard(modifier = modifier) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(value, style = MaterialTheme.typography.titleLarge)
            Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
