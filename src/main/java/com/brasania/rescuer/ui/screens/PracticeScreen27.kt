package com.brasania.rescuer.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Each option closes the chooser before opening its own input, so only one import dialog is
 * visible at a time.
 */
class PracticeScreen27(
    private val pickFile: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val showImportChooser: androidx.compose.runtime.MutableState<Boolean>,
    private val showPasteText: androidx.compose.runtime.MutableState<Boolean>,
    private val showManual: androidx.compose.runtime.MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                ImportOption("📋", "粘贴文本", "从别处复制一段题目文本贴进来") { showImportChooser.value = false; showPasteText.value = true }
                ImportOption("✍️", "手动录题", "自己敲题干、答案与解析") { showImportChooser.value = false; showManual.value = true }
                // Photos and documents share one picker launcher, so whatever handles its result
                // gets only a Uri and must work out the file type itself.
                ImportOption("📷", "照片识别", "拍 / 选一张题目照片，AI 读图") { showImportChooser.value = false; pickFile.launch(arrayOf("image/*")) }
                ImportOption("📄", "其他文件", "PDF / TXT / CSV / Word") { showImportChooser.value = false; pickFile.launch(arrayOf("application/pdf", "text/plain", "text/csv", "application/vnd.openxmlformats-officedocument.wordprocessingml.document")) }
            }
    }
}
