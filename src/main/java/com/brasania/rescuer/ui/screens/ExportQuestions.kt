package com.brasania.rescuer.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

private fun exportQuestions(
    context: Context,
    uri: Uri,
    exportText: MutableState<String?>,
) {
    // Write failures are ignored; the pending text is cleared either way
    runCatching {
        // With no pending text nothing is written, but it is still cleared below.
        val text = exportText.value ?: return@runCatching
        context.contentResolver.openOutputStream(uri)?.use { stream ->
            stream.write(text.toByteArray(Charsets.UTF_8))
        }
    }
    exportText.value = null
}
