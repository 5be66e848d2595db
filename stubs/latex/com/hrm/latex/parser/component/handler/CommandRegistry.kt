// Stand-in for the part of the com.hrm.latex renderer library that is not served: the command
// registry the given handlers install into, and the parser's text helper.
package com.hrm.latex.parser.component.handler

import com.hrm.latex.parser.LatexParser
import com.hrm.latex.parser.TokenStream
import com.hrm.latex.parser.model.LatexNode
import com.hrm.latex.parser.visitor.AccessibilityVisitor

/** A handler runs after its command token is read; null means the command makes no node. */
typealias CommandHandler = (name: String, ctx: LatexParser, stream: TokenStream) -> LatexNode?

class CommandRegistry {
    private val handlers = HashMap<String, CommandHandler>()

    fun register(vararg names: String, handler: CommandHandler) {
        for (name in names) handlers[name] = handler
    }

    fun find(name: String): CommandHandler? = handlers[name]

    companion object {
        val standard: CommandRegistry by lazy {
            CommandRegistry().apply {
                installGroupHandlers()
                installHyperlinkHandlers()
                installStandInHandlers()
            }
        }

        /** A command with no handler: a symbol from the table, else its name as text. */
        fun symbol(name: String): LatexNode =
            SYMBOLS[name]?.let { LatexNode.Symbol(name, it) } ?: LatexNode.Text(name)
    }
}

object ParseUtils {
    fun extractText(nodes: List<LatexNode>): String = nodes.joinToString("") { AccessibilityVisitor.describe(it) }
}
