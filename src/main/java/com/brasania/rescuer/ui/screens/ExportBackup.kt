/*
 * Writes a backup to the chosen document URI: the current settings are serialized to JSON, the
 * repository builds the export text around them, and backupTip reports success or the failure
 * message.
 */
package com.brasania.rescuer.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.settings.AppSettings
import kotlinx.serialization.json.Json

suspend fun exportBackup(
    repo: Repository,
    context: Context,
    uri: Uri,
    settings: State<AppSettings>,
    backupTip: MutableState<String>,
) {
    // Any exception thrown by serializing, exporting or writing is caught here and shown as the
    // failure tip.
    runCatching {
        val settingsJson = Json.encodeToString(AppSettings.serializer(), settings.value)
        val json = repo.exportJson(settingsJson)
        context.contentResolver.openOutputStream(uri)?.use { it.write(json.toByteArray()) }
        backupTip.value = "已导出（含打卡与设置）"
    }.onFailure { backupTip.value = "导出失败：${it.message ?: "未知错误"}" }
}
