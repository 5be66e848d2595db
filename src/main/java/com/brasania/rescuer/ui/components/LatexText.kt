/*
 * Renders a LaTeX string with KaTeX inside a WebView, loading the page against the app's assets so
 * the relative katex/ paths resolve, and sizes the Compose container to the pixel height that
 * JavaScript measures. The height and failure flags are keyed to the latex string. The update
 * block reloads the HTML from buildHtml when the latex changes, and starts timed measurements both
 * then and when the view width changes. After the page finishes loading, the client measures again
 * and later checks whether #out holds any text. If it holds none, the failure flag is set and the
 * next composition shows a plain-text fallback instead of the WebView.
 */
package com.brasania.rescuer.ui.components

import android.graphics.Color
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.viewinterop.AndroidView
import com.brasania.rescuer.domain.LatexNormalizer
import com.brasania.rescuer.domain.LatexTextifier

/**
 * 基于 WebView + KaTeX 的 LaTeX 渲染器
 * 
 * 1. 内容高度自适应：通过 JS 实测公式真实高度并写回容器高度。
 * 2. 通过 scheduleMeasure 在多个延迟点调度实测。
 * 3. 渲染结果为空时回退为纯文本显示。
 */
@Composable
fun LatexText(
    latex: String,
    modifier: Modifier = Modifier,
    displayMode: Boolean = true
) {
    val density = LocalDensity.current

    // 初始高度给个较大的预留，加载完成后根据 KaTeX 实测直接设定
    val heightPx = remember(latex) { mutableIntStateOf(600) }
    // Because this is keyed to latex, a new formula gets a fresh false flag and another chance to
    // render in the WebView.
    val renderFailed = remember(latex) { mutableStateOf(false) }
    // The WebView's client is built once; it reaches the states of the current latex through these.
    val currentHeightPx = rememberUpdatedState(heightPx)
    val currentRenderFailed = rememberUpdatedState(renderFailed)

    // 记录上次渲染宽度，避免重复重载
    val lastWidthPx = remember { mutableIntStateOf(-1) }
    // Unlike the states above, lastWidthPx and renderedLatex survive latex changes; renderedLatex
    // starts null, so the first update always loads a page.
    val renderedLatex = remember { mutableStateOf<String?>(null) }

    // 失败回退
    if (renderFailed.value) {
        val cleaned = LatexNormalizer.cleanLatex(latex)
        // The fallback strips LaTeX markup into readable text; the return below means no
        // AndroidView is composed while the flag is set.
        Text(text = LatexTextifier.toText(cleaned), modifier = modifier)
        return
    }

    // 根据估算出来的真实像素高度转换为 Compose 的 dp 高度
    val webViewModifier = modifier.height(with(density) { heightPx.intValue.toDp() })

    /**
     * 调度内容高度实测：在若干固定延迟后读取 #out 的像素高度，
     * 读到 >0 且与当前高度不同才写入。
     */
    val scheduleMeasure: (MutableIntState, WebView) -> Unit = { heightPxState, wv ->
        val delays = longArrayOf(200L, 600L, 1200L, 2200L, 3500L)
        for (delay in delays) {
            // Each delay posts an independent measurement, so a later reading can still correct an
            // earlier one taken before layout settled.
            wv.postDelayed({
                // The script returns the device-pixel height of #out, rounded up, as a string, or
                // 0 when the element is missing.
                wv.evaluateJavascript("(function(){var e=document.getElementById('out');var h=e?e.getBoundingClientRect().height:0;var dpr=window.devicePixelRatio||1;return ''+Math.ceil(h*dpr);})()") { res ->
                    // 清洗 JS 返回的字符串，转 Int
                    val raw = res.trim().removeSurrounding("\"")
                    // The JSON-quoted result "150" becomes 150; anything unparsable counts as 0
                    // and is ignored by the check below.
                    val value = raw.toIntOrNull() ?: 0
                    if (value > 0) {
                        // 底部额外预留 16px
                        val finalHeight = value + 16
                        // For example, 150 becomes 166, and writing only on change avoids needless
                        // recomposition.
                        if (finalHeight != heightPxState.intValue) {
                            heightPxState.intValue = finalHeight
                        }
                    }
                }
            }, delay)
        }
    }

    AndroidView(
        modifier = webViewModifier,
        factory = { ctx ->
            ReadOnlyWebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                setBackgroundColor(Color.TRANSPARENT)

                // 仅显示纵向滚动条
                isVerticalScrollBarEnabled = true
                isHorizontalScrollBarEnabled = false

                // The factory runs once, so the client reads height and failure state through the
                // updated-state holders rather than capturing them directly.
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        if (view == null) return

                        // 页面加载完成后立即启动一次测量调度
                        scheduleMeasure(currentHeightPx.value, view)

                        // 延迟检查渲染内容是否为空，为空则回退为纯文本
                        view.postDelayed({
                            // This runs 1200 ms after load and returns the trimmed text length of
                            // #out; a result of "0" means nothing visible was produced.
                            view.evaluateJavascript(
                                "(function(){var o=document.getElementById('out');var l=o?(o.innerText||'').trim().length:0;return ''+l;})()"
                            ) { res ->
                                val raw = res.trim().removeSurrounding("\"")
                                if (raw == "0") {
                                    // Writing through the holder sets the flag of the current
                                    // latex, which recomposes into the plain-text branch.
                                    currentRenderFailed.value.value = true
                                }
                            }
                        }, 1200)
                    }
                }
            }
        },
        update = { wv ->
            // 监听宽度变化：当容器宽度稳定后才重载
            val currWidth = wv.width
            if (currWidth > 0 && currWidth != lastWidthPx.intValue) {
                lastWidthPx.intValue = currWidth
                // 宽度变化后重置高度并启动新的高度实测调度
                heightPx.intValue = 600
                // A new width reflows the formula, so the height restarts from the 600 px reserve
                // and is measured again.
                scheduleMeasure(heightPx, wv)
            }

            // LaTeX 内容变化时重载
            if (renderedLatex.value != latex) {
                renderedLatex.value = latex
                scheduleMeasure(heightPx, wv)
                wv.loadDataWithBaseURL(
                    "file:///android_asset/",
                    buildHtml(latex, displayMode),
                    "text/html",
                    "utf-8",
                    null
                )
            }
        }
    )
}

/**
 * 构建 KaTeX HTML
 */
private fun buildHtml(latex: String, displayMode: Boolean): String {
    // 转义为 JS 字符串字面量；'<' 以 \u003c 写出，防止 </script> 提前闭合脚本
    val escaped = latex
        .replace("\\", "\\\\")
        .replace("`", "\\`")
        .replace("\"", "\\\"")
        .replace("\r", "\\r")
        .replace("\n", "\\n")
        .replace("<", "\\u003c")

    // This is spliced into the KaTeX options object next to throwOnError.
    val displayMath = if (displayMode) "displayMode:true" else "displayMode:false"

    // The escaped text sits inside double-quoted JS strings, used both by katex.render and by the
    // catch branch that shows the raw source as text; throwOnError:false makes KaTeX draw parse
    // errors inline instead of throwing.
    return """
    <!DOCTYPE html>
    <html>
    <head>
      <meta charset="utf-8">
      <meta name="viewport" content="width=device-width, initial-scale=1">
      <link rel="stylesheet" href="katex/katex.min.css">
      <script src="katex/katex.min.js"></script>
      <style>body{margin:0;padding:2px;pointer-events:none;}</style>
    </head>
    <body>
      <div id="out"></div>
      <script>
        try {
          katex.render("$escaped", document.getElementById("out"), {throwOnError:false, $displayMath});
        } catch(e) {
          document.getElementById("out").innerText = "$escaped";
        }
      </script>
    </body>
    </html>
    """.trimIndent()
}
