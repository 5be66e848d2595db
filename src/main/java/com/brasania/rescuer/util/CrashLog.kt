/*
 * Records uncaught exceptions to a private text file, and lets callers read or delete that file
 * later. install puts a process-wide handler in front of the previous default handler. On a crash,
 * write formats the time, thread, version, exception and stack trace into one block. read and
 * clear use the same path from file, and on an IO failure they return an empty string or do
 * nothing.
 */
package com.brasania.rescuer.util

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 轻量崩溃日志。不接第三方 SDK，只把未捕获异常的堆栈落盘到私有目录（files/crash.txt）。
 *
 * 设计原则：本身不能再崩——所有 IO 都包在 runCatching 里。
 */
object CrashLog {
    const val FILE_NAME = "crash.txt"

    @Volatile private var installed = false

    /** 安装全局未捕获异常处理器（只装一次），写完日志后交回原处理器。 */
    fun install(context: Context) {
        // The volatile flag stops repeated calls from wrapping this handler around itself.
        if (installed) return
        installed = true
        // Keeps the application context so the handler does not hold on to an Activity.
        val appCtx = context.applicationContext
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching { write(appCtx, t, e) }
            // 交回去默认处理器，让系统正常走完崩溃流程
            prev?.uncaughtException(t, e)
        }
    }

    fun file(context: Context): File = File(context.filesDir, FILE_NAME)

    /** 返回最近一次崩溃的纯文本（若无则空串）。 */
    fun read(context: Context): String = runCatching {
        val f = file(context)
        if (!f.exists()) "" else f.readText()
    }.getOrDefault("")

    fun clear(context: Context) { runCatching { file(context).delete() } }

    private fun write(context: Context, t: Thread, e: Throwable) {
        val sw = StringWriter()
        e.printStackTrace(PrintWriter(sw))
        val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())
        val body = buildString {
            append("时间：").append(ts).append('\n')
            append("线程：").append(t.name).append('\n')
            append("版本：").append(appVersion(context)).append('\n')
            append("异常：").append(e.javaClass.name).append('\n')
            append("信息：").append(e.message ?: "(无)").append('\n')
            append("──────── 堆栈 ────────").append('\n')
            append(sw.toString())
        }
        // writeText overwrites the file, so only the most recent crash is kept.
        file(context).writeText(body)
    }

    /**
     * Reports only versionCode, and falls back to 未知 if the package lookup throws.
     */
    private fun appVersion(context: Context): String = runCatching {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        "versionCode=${info.longVersionCode}"
    }.getOrDefault("未知")
}
