/*
 * Restores a backup from a content Uri into the repository and the settings store, and reports the
 * outcome only through backupTip, so callers must read that state rather than a return value.
 */
package com.brasania.rescuer.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.settings.AppSettings
import com.brasania.rescuer.settings.SettingsStore
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * 恢复备份：
 * 1) 读文件为 UTF-8 文本；2) repo.importJson 还原题库，若返回 null 则是旧版备份
 * （只有题库，AppSettings 维持当前值），提示语据此区分；3) 返回设置 JSON 时
 * 反序列化并覆盖 SettingsStore；4) 出错时提示通用化措辞。提示语写入传入的 state。
 */
internal suspend fun importBackup(
    context: Context,
    uri: Uri,
    backupTip: MutableState<String>,
    repo: Repository,
    store: SettingsStore,
) {
    val text = runCatching {
        // A null stream from openInputStream and a thrown read error both end as null and give the
        // same tip; use closes the reader either way.
        context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
    }.getOrNull()
    if (text == null) {
        backupTip.value = "读不到文件内容"
        return
    }
    backupTip.value = runCatching {
        val profileJson = repo.importJson(text)
        if (profileJson == null) {
            "已恢复题库；这份是**旧版备份**，不含打卡与设置，那些仍是你当前的值"
        } else {
            // 设置解析或保存失败不影响题库恢复的结果，但提示要如实说设置没还原
            val restored = runCatching {
                // The default Json rejects unknown keys, so settings JSON that doesn't match
                // AppSettings falls into the not-restored tip.
                val s = Json.decodeFromString<AppSettings>(profileJson)
                store.saveSettings(s)
            }.isSuccess
            if (restored) "已恢复：题库 + 打卡与设置（字号/教材版本/复习节奏）都已还原"
            else "已恢复题库；打卡与设置没能还原，仍是你当前的值"
        }
    }.getOrElse { "恢复失败：${it.message ?: "未知错误"}" }
}
