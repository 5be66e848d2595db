/*
 * Renders the settings screen as one scrolling column of titled sections, each bound to a store or
 * to cloud and auth objects. Settings arrive as collected state, and every control writes back a
 * full copy with one field changed through saveSettings. Each write runs as its own coroutine, so
 * nothing waits for it. The AI service section edits local drafts and persists them only on its
 * save button. Backup export and import go through system file pickers, and a textbook switch
 * waits on a confirmation dialog before the catalogue is rebuilt.
 */
package com.brasania.rescuer.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.brasania.rescuer.ai.AiConfig
import com.brasania.rescuer.ai.AiProviders
import com.brasania.rescuer.data.ApiResult
import com.brasania.rescuer.data.AuthState
import com.brasania.rescuer.data.AuthStore
import com.brasania.rescuer.data.CloudApi
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.notify.ReminderScheduler
import com.brasania.rescuer.settings.AppSettings
import com.brasania.rescuer.settings.SettingsStore
import com.brasania.rescuer.ui.theme.BrutalButton
import com.brasania.rescuer.ui.theme.BrutalOutlinedButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** 整体写回一份改过的设置（外观与教材切换共用）。 */
internal fun saveSettings(scope: CoroutineScope, store: SettingsStore, s: AppSettings) {
    // Fire-and-forget: the caller gets no result or error, and two quick calls each write the
    // whole object, so the one that finishes last wins.
    scope.launch { store.saveSettings(s) }
}

/** 设置：账号、外观、教材、提醒、复习与 AI 选项、AI 服务商与 key、本地备份、隐私政策。 */
@Composable
fun SettingsScreen(
    store: SettingsStore,
    repo: Repository,
    authStore: AuthStore,
    cloudApi: CloudApi,
    auth: AuthState,
    onLogin: () -> Unit,
    onOpenPrivacy: () -> Unit = {},
    onData: () -> Unit = {},
) {
    // Button callbacks and file-picker results launch their work in this scope, which is tied to
    // the screen's composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The State object is kept as well as its value. Callbacks read settings.value when the event
    // fires, so they copy the latest settings and not the snapshot this composition captured.
    val settings = store.settings.collectAsState(initial = AppSettings())
    val s = settings.value
    val ai by store.aiConfig.collectAsState(initial = AiConfig())
    // A non-null value is the textbook awaiting confirmation, and it makes the rebuild dialog
    // appear below.
    val showRebuild = remember { mutableStateOf<String?>(null) }
    val backupTip = remember { mutableStateOf("") }
    var usage by remember { mutableStateOf("") }
    // Keyed on the token, so usage is fetched again after login, logout or a token change. It
    // stays blank when logged out or when the call returns anything other than Ok.
    LaunchedEffect(auth.token) {
        usage = if (!auth.loggedIn) "" else when (val r = cloudApi.me(auth.token)) {
            is ApiResult.Ok -> "本月调用 ${r.value.monthCalls} 次 · ${r.value.monthTokens} tokens"
            else -> ""
        }
    }
    // A null uri means the picker was dismissed, so nothing is written.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) scope.launch { exportBackup(repo, context, uri, settings, backupTip) }
    }
    // onData runs only after importBackup has returned, inside the same coroutine.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { importBackup(context, uri, backupTip, repo, store); onData() }
    }

    // The reminder posts a notification: Android 13+ asks for that first, and the alarm is set once it is granted.
    val notifyPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) ReminderScheduler.sync(context, true, settings.value.remindHour, settings.value.remindMinute)
    }

    // Scrolls vertically because the sections together are taller than a phone screen.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        Row(Modifier.padding(start = 40.dp)) { ScreenTitle("设置") }

        Section("账号") {
            if (auth.loggedIn) {
                Text("已登录：${auth.username}")
                if (usage.isNotBlank()) Text(usage, style = MaterialTheme.typography.bodySmall)
                BrutalOutlinedButton(onClick = { scope.launch { authStore.logout() } }) { Text("退出登录") }
            } else {
                BrutalButton(onClick = onLogin) { Text("登录 / 注册") }
            }
        }

        // Both helpers get the State object and not the snapshot s, so they can copy the current
        // settings when they change them.
        SettingsAppearanceContent(settings, scope, store)
        SettingsTextbookContent(settings, showRebuild)

        Section("每日提醒") {
            SwitchRow("每天提醒我刷题", s.remindEnabled) {
                saveSettings(scope, store, settings.value.copy(remindEnabled = it))
                // The permission is requested only when reminders are being switched on, on API 33
                // or later, and only if it has not already been granted.
                if (it && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                ) notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            // The %02d padding shows an hour of 7 and a minute of 5 as 07:05.
            Text("提醒时间：%02d:%02d".format(s.remindHour, s.remindMinute))
            // Slider positions are floats, so each change is rounded to the nearest hour before it
            // is saved.
            Slider(
                value = s.remindHour.toFloat(),
                onValueChange = { saveSettings(scope, store, settings.value.copy(remindHour = it.roundToInt())) },
                valueRange = 0f..23f, steps = 22,
            )
        }

        Section("复习与 AI") {
            Text("提示分几步给出")
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                (1..3).forEach { n ->
                    FilterChip(s.hintLevels == n, { saveSettings(scope, store, settings.value.copy(hintLevels = n)) }, { Text("$n 步") })
                }
            }
            SwitchRow("做对后再来一道变式题", s.variantAfterCorrect) { saveSettings(scope, store, settings.value.copy(variantAfterCorrect = it)) }
            SwitchRow("AI 求答案时多问几次互相核对", s.crossVerify) { saveSettings(scope, store, settings.value.copy(crossVerify = it)) }
            // The draft text is rebuilt from the stored list whenever that list changes. If "1, 3"
            // is saved as a new list [1, 3], the field is rewritten as "1,3".
            var intervals by remember(s.reviewIntervals) { mutableStateOf(s.reviewIntervals.joinToString(",")) }
            OutlinedTextField(
                value = intervals,
                onValueChange = { text ->
                    intervals = text
                    // 只有每一项都是正整数时才保存
                    val days = text.split(',', '，').map { it.trim().toIntOrNull() }
                    if (days.isNotEmpty() && days.all { it != null && it > 0 }) {
                        // Both ASCII and full-width commas split the text. "1,3,7" saves [1, 3,
                        // 7]. "1,,3" and empty text each contain an item that is not a number, and
                        // "0,2" contains a zero, so none of them is saved and the field keeps
                        // whatever was typed.
                        saveSettings(scope, store, settings.value.copy(reviewIntervals = days.map { it!! }))
                    }
                },
                label = { Text("复习间隔（天，逗号分隔）") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        Section("自己的 AI 服务") {
            // The drafts are keyed on the stored config, so they reset to it every time it is
            // saved or changes elsewhere.
            var providerId by remember(ai) { mutableStateOf(ai.providerId) }
            var baseUrl by remember(ai) { mutableStateOf(ai.baseUrl) }
            var model by remember(ai) { mutableStateOf(ai.model) }
            var key by remember(ai) { mutableStateOf(ai.apiKey) }
            var saved by remember { mutableStateOf("") }
            Column {
                AiProviders.presets.forEach { p ->
                    FilterChip(providerId == p.id, {
                        providerId = p.id
                        // A preset fills in its own address and model. Choosing custom keeps the
                        // current draft values and shows them for editing.
                        if (p.id != "custom") { baseUrl = p.baseUrl; model = p.model }
                    }, { Text(p.label) })
                }
            }
            if (providerId == "custom") {
                OutlinedTextField(baseUrl, { baseUrl = it }, Modifier.fillMaxWidth(), label = { Text("接口地址") }, singleLine = true)
                OutlinedTextField(model, { model = it }, Modifier.fillMaxWidth(), label = { Text("模型名") }, singleLine = true)
            }
            // Editing the key clears the "saved" note, so the note only ever refers to the values
            // now on screen.
            OutlinedTextField(key, { key = it; saved = "" }, Modifier.fillMaxWidth(), label = { Text("API Key（加密保存在本机）") }, singleLine = true)
            // vision is taken from the preset with the chosen id, and becomes false when that
            // lookup returns null. The address, model and key are trimmed before saving.
            BrutalButton(onClick = {
                val vision = AiProviders.preset(providerId)?.vision ?: false
                scope.launch { store.saveAiConfig(AiConfig(providerId, baseUrl.trim(), model.trim(), key.trim(), vision)); saved = "已保存" }
            }) { Text("保存 AI 设置") }
            if (saved.isNotBlank()) Text(saved, style = MaterialTheme.typography.bodySmall)
        }

        Section("本地文件备份") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The argument is the suggested file name offered in the system save dialog.
                BrutalButton(onClick = { exportLauncher.launch("高数拯救者备份.json") }) { Text("导出备份") }
                // The MIME filter accepts JSON but also any type, so the picker can select backup
                // files that some providers do not label as JSON.
                BrutalOutlinedButton(onClick = { importLauncher.launch(arrayOf("application/json", "*/*")) }) { Text("从文件恢复") }
            }
            if (backupTip.value.isNotBlank()) Text(backupTip.value, style = MaterialTheme.typography.bodySmall)
        }

        TextButton(onClick = onOpenPrivacy) { Text("隐私政策") }
    }

    // Cancelling only clears the pending value. Confirming clears it after the rebuild has
    // finished, so the dialog stays open while the rebuild runs.
    showRebuild.value?.let { v ->
        ConfirmDialog("切换教材", "切换将重建章节目录：已有题目保留，但章节归属会清空。", { showRebuild.value = null }) {
            scope.launch { rebuildTextbookAndSave(repo, v, settings, scope, store); showRebuild.value = null }
        }
    }
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        content()
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, onChange)
    }
}
