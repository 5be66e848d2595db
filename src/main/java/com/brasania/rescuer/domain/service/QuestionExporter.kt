package com.brasania.rescuer.domain.service

import com.brasania.rescuer.domain.LatexNormalizer

/** 导出 HTML 的排版辅助：内联 KaTeX、把题面转成带 $…$ 定界的安全 HTML、自动渲染脚本。 */
object QuestionExporter {

    /** KaTeX 样式与脚本整段内联进 head，导出的文件离线也能排版。 */
    fun katexInline(katex: KaTeXBundle): String =
        "<style>${katex.css}</style><script>${katex.js}</script><script>${katex.autoRender}</script>"

    /** 清洗 LaTeX、给裸命令补 $ 定界，再做 HTML 转义；换行转 <br>。 */
    fun math(latex: String): String =
        LatexNormalizer.autoDelimit(LatexNormalizer.cleanLatex(latex))
            .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\n", "<br>")

    /** 页面末尾调用 auto-render，把 $$…$$ 与 $…$ 排成公式。 */
    fun renderScript(): String =
        "<script>renderMathInElement(document.body,{delimiters:[" +
            "{left:'$$',right:'$$',display:true},{left:'$',right:'$',display:false}]," +
            "throwOnError:false});</script>"
}
