package com.brasania.rescuer.ui.screens

import androidx.compose.runtime.MutableState
import com.brasania.rescuer.importing.ImportCoordinator
import com.brasania.rescuer.importing.ImportResult
import com.brasania.rescuer.importing.ImportState
import kotlinx.coroutines.CancellationException

/** 导入粘贴的文本，把状态通报给 [ImportState]，结束后清空输入并刷新。 */
internal suspend fun runPracticeImport(
    coordinator: ImportCoordinator,
    refresh: () -> Int,
    pasteText: MutableState<String>,
    askHomework: MutableState<ImportResult?>,
    showPasteText: MutableState<Boolean>,
) {
    // Any other Exception from the import becomes the message, so this flag is reset after failures too.
    ImportState.importing = true
    ImportState.message = try {
        val result = coordinator.importText(pasteText.value)
        if (result.count == 0) {
            "未能切出题目"
        } else {
            askHomework.value = result
            "已导入 ${result.count} 道题"
        }
    } catch (e: CancellationException) {
        // Leaving the screen stops the import without a failure message.
        ImportState.importing = false
        throw e
    } catch (e: Exception) {
        "导入失败：${e.message}"
    }
    ImportState.importing = false
    // Input is cleared and hidden on every outcome, including failure.
    pasteText.value = ""
    showPasteText.value = false
    refresh()
}
