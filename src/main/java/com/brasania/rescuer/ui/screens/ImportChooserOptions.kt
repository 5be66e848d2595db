/*
 * Shows the import chooser's four choices as tappable cards. Each card closes the chooser through
 * showImportChooser. Paste and manual entry then open their own dialogs by setting a state flag.
 * Photo and file choices instead launch the shared document picker with different MIME filters.
 * The caller that created pickFile handles the picked Uri.
 */
package com.brasania.rescuer.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brasania.rescuer.ui.theme.BrutalCard
import com.brasania.rescuer.ui.theme.BrutalSecondaryText
import com.brasania.rescuer.ui.theme.BrutalText

class ImportChooserOptions(
    private val pickFile: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val showImportChooser: MutableState<Boolean>,
    private val showPasteText: MutableState<Boolean>,
    private val showManual: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The chooser is closed before the next dialog flag is set, so only one of these
                // dialogs is requested at a time.
                ImportOption("📋", "粘贴文本", "从别处复制一段题目文本贴进来") { showImportChooser.value = false; showPasteText.value = true }
                ImportOption("✍️", "手动录题", "自己敲题干、答案与解析") { showImportChooser.value = false; showManual.value = true }
                // Restricts the picker to image types; the same launcher serves both photo and
                // file imports.
                ImportOption("📷", "照片识别", "拍 / 选一张题目照片，AI 读图") { showImportChooser.value = false; pickFile.launch(arrayOf("image/*")) }
                // These four MIME types limit the picker to PDF, plain text, CSV and .docx files.
                ImportOption("📄", "其他文件", "PDF / TXT / CSV / Word") { showImportChooser.value = false; pickFile.launch(arrayOf("application/pdf", "text/plain", "text/csv", "application/vnd.openxmlformats-officedocument.wordprocessingml.document")) }
            }
    }
}

/** One way to bring questions in: a tappable card with an emoji, a title and a line of detail. */
@Composable
private fun ImportOption(emoji: String, title: String, subtitle: String, onClick: () -> Unit) {
    // The clickable modifier sits on the whole card, so a tap anywhere on it triggers onClick.
    BrutalCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(emoji, fontSize = 22.sp)
            Column { BrutalText(title); BrutalSecondaryText(subtitle) }
        }
    }
}
