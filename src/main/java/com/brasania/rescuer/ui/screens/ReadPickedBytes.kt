package com.brasania.rescuer.ui.screens

import android.content.Context
import android.net.Uri

/** 从选取的文件 Uri 读取字节；读不到返回空数组。 */
internal fun readPickedBytes(context: Context, uri: Uri): ByteArray =
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
