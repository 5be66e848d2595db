/*
 * Renders the profile tab. At the top is a card with the points balance, a daily check-in button,
 * and the question-bank and mistake counts. Below it is a fixed list of clickable cards, and each
 * card calls one navigation callback. The two counts are loaded in a LaunchedEffect into
 * remembered int state. They start at 0 and are not re-read while the screen stays composed with
 * the same repository. The caller supplies the points and check-in values, and this screen only
 * shows them and forwards taps.
 */
package com.brasania.rescuer.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.ui.theme.BrutalButton
import com.brasania.rescuer.ui.theme.BrutalCard

/** 「我的」：积分与签到，题库概况，以及各二级页的入口。 */
@Composable
fun ProfileScreen(
    repo: Repository,
    onSettings: () -> Unit,
    onLibrary: () -> Unit,
    onExamHistory: () -> Unit,
    onCatalog: () -> Unit,
    onGuide: () -> Unit,
    onStats: () -> Unit,
    onRecharge: () -> Unit,
    pointsBalance: Int? = null,
    checkedInToday: Boolean = false,
    onCheckIn: () -> Unit = {},
    checkinTip: String? = null,
    onFolders: () -> Unit = {},
    onAiPapers: () -> Unit = {},
) {
    var questionCount by remember { mutableIntStateOf(0) }
    var mistakeCount by remember { mutableIntStateOf(0) }
    // The effect is keyed on repo, so it reruns only when a different Repository instance is
    // passed in. Each count is the size of a fully loaded list, so every question and every
    // mistake is fetched just to be counted.
    LaunchedEffect(repo) {
        questionCount = repo.questionDao.getAll().size
        mistakeCount = repo.questionDao.getMistakes().size
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ScreenTitle("我的")
        BrutalCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // null = 未登录或还没拉到积分
                Text(if (pointsBalance != null) "积分：$pointsBalance" else "积分：登录后可见", style = MaterialTheme.typography.titleMedium)
                // A null balance hides the check-in button entirely. Once checkedInToday is true,
                // the button stays visible but is disabled.
                if (pointsBalance != null) {
                    BrutalButton(onClick = onCheckIn, enabled = !checkedInToday) { Text(if (checkedInToday) "今日已签到" else "每日签到") }
                }
                // isNullOrBlank smart-casts checkinTip to a non-null String, so it can be passed
                // straight to Text.
                if (!checkinTip.isNullOrBlank()) Text(checkinTip, style = MaterialTheme.typography.bodySmall)
                Text("题库 $questionCount 题 · 错题 $mistakeCount 题", style = MaterialTheme.typography.bodySmall)
            }
        }
        // The order of these pairs is the on-screen order. The folder and AI-paper callbacks
        // default to {}, so those cards are always shown but do nothing unless the caller wires
        // them.
        listOf(
            "充值积分" to onRecharge,
            "学习统计" to onStats,
            "题库管理" to onLibrary,
            "文件夹" to onFolders,
            "AI 模拟卷" to onAiPapers,
            "考试记录" to onExamHistory,
            "教材目录" to onCatalog,
            "使用引导" to onGuide,
            "设置" to onSettings,
        ).forEach { (label, onClick) ->
            BrutalCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
                Text(label, Modifier.padding(14.dp), style = MaterialTheme.typography.titleSmall)
            }
        }
    }
}
