package com.brasania.rescuer.importing

import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream

/** Word（.docx）正文提取：读 word/document.xml，段落一行，保留制表与换行。 */
object DocxTextExtractor {
    private val TOKEN = Regex("""<w:t(?:\s[^>]*)?>([^<]*)</w:t>|<w:tab/>|<w:br/>|</w:p>""")

    fun extract(bytes: ByteArray): String {
        val xml = ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            generateSequence { zip.nextEntry }.firstOrNull { it.name == "word/document.xml" }
                ?.let { zip.readBytes().toString(Charsets.UTF_8) }
        } ?: return ""
        val sb = StringBuilder()
        TOKEN.findAll(xml).forEach { m ->
            when (m.value) {
                "<w:tab/>" -> sb.append('\t')
                "<w:br/>", "</w:p>" -> sb.append('\n')
                else -> sb.append(unescape(m.groupValues[1]))
            }
        }
        return sb.toString().trim()
    }

    private fun unescape(s: String) = s.replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
}
