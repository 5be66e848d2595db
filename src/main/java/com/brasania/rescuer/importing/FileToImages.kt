package com.brasania.rescuer.importing

import android.content.Context
import android.net.Uri

/** 选中的文件 → 供视觉识别的图片字节：图片原样一张，PDF 按页渲染成 JPEG。 */
object FileToImages {
    fun fromUri(context: Context, uri: Uri): List<ByteArray> {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return emptyList()
        if (context.contentResolver.getType(uri) != "application/pdf") return listOf(bytes)
        return PdfImageRenderer.render(bytes)
    }
}
