/*
 * Renders a screen that imports a fixed textbook table of contents into the chapter tree and
 * previews that table of contents. A card shows the book's title, publisher and source note, and
 * an import button that runs TextbookCatalog.apply(repo) in a coroutine. The string that call
 * returns, or an error message if it throws, is stored in result and shown under the button. The
 * importing flag disables the button and changes its label while an import runs. Below the card, a
 * scrollable list shows each chapter in TextbookCatalog.chapters with its sections.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brasania.rescuer.data.repo.Repository
import com.brasania.rescuer.domain.TextbookCatalog
import com.brasania.rescuer.ui.theme.BrutalButton
import com.brasania.rescuer.ui.theme.BrutalCard
import com.brasania.rescuer.ui.theme.BrutalOutlinedButton

import kotlinx.coroutines.launch

/**
 * 教材目录：把“高等数学（全一册）”目录一键导入章节树（同名跳过，不覆盖用户已有）。
 */
@Composable
fun TextbookCatalogScreen(repo: Repository, onBack: () -> Unit) {
    // The scope is tied to this composition, so an import still running is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    var importing by remember { mutableStateOf(false) }
    // Holds the last import outcome; it stays blank until the first import finishes, and a blank
    // value shows no message.
    var result by remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the title take the free width, which pushes the back button to the
            // right edge.
            Text("教材目录", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
            BrutalOutlinedButton(onClick = onBack) { Text("返回") }
        }
        Spacer(Modifier.height(10.dp))

        // 说明 + 导入入口
        BrutalCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(TextbookCatalog.BOOK_TITLE,
                    style = MaterialTheme.typography.titleMedium)
                Text(TextbookCatalog.BOOK_PUBLISHER,
                    style = MaterialTheme.typography.bodySmall)
                Text(TextbookCatalog.SOURCE_NOTE,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(2.dp))
                BrutalButton(
                    onClick = {
                        if (importing) return@BrutalButton
                        scope.launch {
                            importing = true
                            // runCatching turns any exception from apply into a readable message;
                            // a null exception message falls back to the generic "unknown error"
                            // text.
                            result = runCatching { TextbookCatalog.apply(repo) }
                                .getOrElse { "导入失败：${it.message ?: "未知错误"}" }
                            // Reset after both success and failure, so the button is enabled again
                            // either way.
                            importing = false
                        }
                    },
                    enabled = !importing,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (importing) "导入中…" else "一键导入到章节树") }
                Text("只新增缺失的章与知识点，**同名的自动跳过**；不会删除或改动你已有的任何数据。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Hides the message line until an import has produced text.
                if (result.isNotBlank()) {
                    Text(result, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        // 目录预览（章 + 节）
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // i is the zero-based chapter position that chapterLabel uses to build the chapter
            // heading.
            TextbookCatalog.chapters.forEachIndexed { i, ch ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(TextbookCatalog.chapterLabel(i, ch.name),
                        style = MaterialTheme.typography.titleMedium)
                }
                Spacer(Modifier.height(4.dp))
                ch.sections.forEach { s ->
                    Text("    " + TextbookCatalog.sectionLabel(s),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium)
                }
                Spacer(Modifier.height(10.dp))
            }
            // Leaves extra space after the last chapter so it is not flush with the bottom edge
            // when scrolled to the end.
            Spacer(Modifier.height(24.dp))
        }
    }
}
