/*
 * Saves a generated HTML report to a file the user picks. rememberReportExport stores the report
 * text in shared state and opens a save dialog. The dialog's result callback then passes the
 * chosen Uri to exportQuestions, which writes that text and clears it.
 */
package com.brasania.rescuer.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.brasania.rescuer.domain.service.KaTeXBundle

internal fun exportQuestions(
    context: Context,
    uri: Uri,
    exportText: MutableState<String?>,
) {
    // Write failures are ignored; the pending text is cleared either way
    runCatching {
        // With nothing pending, the block ends early, but the text is still cleared below.
        val text = exportText.value ?: return@runCatching
        context.contentResolver.openOutputStream(uri)?.use { stream ->
            stream.write(text.toByteArray(Charsets.UTF_8))
        }
    }
    exportText.value = null
}

/**
 * 导出 HTML 报告：用 app 资源里的 KaTeX 生成报告文本并记下，让用户选一个文件，选好后由
 * [exportQuestions] 写入。
 */
@Composable
internal fun rememberReportExport(): ((KaTeXBundle) -> String) -> Unit {
    val context = LocalContext.current
    val exportText = remember { mutableStateOf<String?>(null) }
    // A cancelled picker gives a null Uri, which only drops the pending text.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/html")) { uri ->
        if (uri != null) exportQuestions(context, uri, exportText) else exportText.value = null
    }
    return { build ->
        val asset = { path: String -> context.assets.open(path).use { it.readBytes().toString(Charsets.UTF_8) } }
        // The text is stored before the picker is launched, so the result callback can find it.
        exportText.value = build(KaTeXBundle(asset("katex/katex.min.css"), asset("katex/katex.min.js"), asset("katex/contrib/auto-render.min.js")))
        picker.launch("模拟卷报告.html")
    }
}
