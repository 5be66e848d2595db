package com.hrm.latex.parser.component.handler

import com.hrm.latex.parser.model.LatexNode

fun CommandRegistry.installHyperlinkHandlers() {
    register("href") { _, ctx, _ ->
        // A missing argument yields empty text instead of a hyperlink.
        val url = ctx.parseArgument()
            ?.let { urlNode ->
                val urlNodes = if (urlNode is LatexNode.Group) urlNode.children else listOf(urlNode)
                ParseUtils.extractText(urlNodes)
            }
            ?: return@register LatexNode.Text("")
        // The body stays as parsed nodes, not text. A missing body discards the URL already read
        // and yields empty text.
        val body = ctx.parseArgument()
            ?.let { bodyNode ->
                (if (bodyNode is LatexNode.Group) bodyNode.children else listOf(bodyNode))
            }
            ?: return@register LatexNode.Text("")
        LatexNode.Hyperlink(url, body)
    }

    register("url") { _, ctx, _ ->
        val url = ctx.parseArgument()
            ?.let { urlNode ->
                val urlNodes = if (urlNode is LatexNode.Group) urlNode.children else listOf(urlNode)
                ParseUtils.extractText(urlNodes)
            }
            ?: return@register LatexNode.Text("")
        LatexNode.Hyperlink(url, emptyList())
    }
}
