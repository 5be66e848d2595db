// Stand-in for the part of the com.hrm.latex renderer library that is not served: a tiny LaTeX
// parser (tokens, diagnostics, incremental front end) that builds the node tree well enough for the
// formula to be measured and drawn as its readable text.
package com.hrm.latex.parser

import com.hrm.latex.parser.component.handler.CommandRegistry
import com.hrm.latex.parser.model.LatexNode
import com.hrm.latex.parser.model.SourceRange

data class ParseDiagnostic(
    val range: SourceRange,
    val message: String,
    val severity: Severity,
    val category: Category,
) {
    enum class Severity { ERROR }
    enum class Category { UNEXPECTED_TOKEN }
}

class Token(val kind: Kind, val text: String, val range: SourceRange) {
    enum class Kind { COMMAND, CHAR, OPEN, CLOSE, SUP, SUB, SPACE, ALIGN }

    fun isCommand(name: String) = kind == Kind.COMMAND && text == name
}

/** Tokens of the source; a COMMAND token's text is its name without the backslash. */
class TokenStream(source: String) {
    private val tokens = tokenize(source)
    private var pos = 0

    /** peek(-1) is the token read last. */
    fun peek(offset: Int = 0): Token? = tokens.getOrNull(pos + offset)
    fun next(): Token? = tokens.getOrNull(pos)?.also { pos++ }

    private fun tokenize(s: String): List<Token> {
        val out = ArrayList<Token>()
        var i = 0
        while (i < s.length) {
            val start = i
            val c = s[i++]
            val kind = when {
                c == '\\' -> {
                    if (i < s.length && s[i].isAsciiLetter()) while (i < s.length && s[i].isAsciiLetter()) i++
                    else if (i < s.length) i++
                    out += Token(Token.Kind.COMMAND, s.substring(start + 1, i), SourceRange(start, i))
                    continue
                }
                c.isWhitespace() -> {
                    while (i < s.length && s[i].isWhitespace()) i++
                    Token.Kind.SPACE
                }
                c == '{' -> Token.Kind.OPEN
                c == '}' -> Token.Kind.CLOSE
                c == '^' -> Token.Kind.SUP
                c == '_' -> Token.Kind.SUB
                c == '&' -> Token.Kind.ALIGN
                else -> {
                    if (c.isHighSurrogate() && i < s.length) i++
                    Token.Kind.CHAR
                }
            }
            out += Token(kind, s.substring(start, i), SourceRange(start, i))
        }
        return out
    }

    private fun Char.isAsciiLetter() = this in 'a'..'z' || this in 'A'..'Z'
}

/** Recursive-descent parser; command handlers come from [CommandRegistry.standard]. */
class LatexParser(source: String) {
    val stream = TokenStream(source)
    val diagnostics = mutableListOf<ParseDiagnostic>()

    fun parseDocument() = LatexNode.Document(parseList { false })

    /** Items up to (not including) the first token that [stop] accepts, or the end. */
    fun parseList(stop: (Token) -> Boolean): List<LatexNode> {
        val nodes = mutableListOf<LatexNode>()
        while (true) {
            val t = stream.peek() ?: break
            if (stop(t)) break
            parseItem()?.let { nodes += it }
        }
        return nodes
    }

    /** A braced group (as a Group) or a single token, or null at the end or before `}`. */
    fun parseArgument(): LatexNode? {
        skipSpaces()
        val t = stream.peek() ?: return null
        return when (t.kind) {
            Token.Kind.CLOSE -> null
            Token.Kind.OPEN -> parseAtom()
            else -> parseAtom() ?: LatexNode.Group(emptyList())
        }
    }

    /** The nodes of the next argument. */
    fun parseArgumentList(): List<LatexNode> =
        when (val arg = parseArgument()) { null -> emptyList(); is LatexNode.Group -> arg.children; else -> listOf(arg) }

    /** The next argument's source text, braces dropped, command names without their backslash. */
    fun readRawArgument(): String {
        skipSpaces()
        val first = stream.next() ?: return ""
        if (first.kind != Token.Kind.OPEN) return first.text
        val sb = StringBuilder()
        var depth = 1
        while (true) {
            val t = stream.next() ?: break
            if (t.kind == Token.Kind.OPEN) depth++
            if (t.kind == Token.Kind.CLOSE && --depth == 0) break
            if (t.kind != Token.Kind.OPEN && t.kind != Token.Kind.CLOSE) sb.append(t.text)
        }
        return sb.toString()
    }

    /** `[...]` after a command, or null. */
    fun parseOptional(): LatexNode? {
        if (stream.peek()?.text != "[") return null
        stream.next()
        val start = stream.peek(-1)!!.range.start
        val nodes = parseList { it.text == "]" }
        stream.next()
        return LatexNode.Group(nodes, SourceRange(start, end()))
    }

    /** \begingroup … \endgroup and \bgroup … \egroup. */
    fun parseCommandGroup(name: String): LatexNode {
        val closer = if (name == "begingroup") "endgroup" else "egroup"
        val start = stream.peek(-1)!!.range.start
        val nodes = parseList { it.isCommand(closer) }
        stream.next()
        return LatexNode.Group(nodes, SourceRange(start, end()))
    }

    /** Rows split at `\\`, cells at `&` (each cell a Group); the [stop] token is consumed. */
    fun parseRows(stop: (Token) -> Boolean): List<List<LatexNode>> {
        val rows = mutableListOf<List<LatexNode>>()
        var row = mutableListOf<LatexNode>()
        while (true) {
            row += LatexNode.Group(parseList { stop(it) || it.kind == Token.Kind.ALIGN || it.isCommand("\\") })
            val t = stream.next() ?: break
            if (t.kind == Token.Kind.ALIGN) continue
            if (!t.isCommand("\\")) break
            rows += row
            row = mutableListOf()
        }
        if (row.size > 1 || row.single() != LatexNode.Group(emptyList())) rows += row
        return rows
    }

    private fun end() = stream.peek(-1)?.range?.end ?: 0

    private fun skipSpaces() {
        while (stream.peek()?.kind == Token.Kind.SPACE) stream.next()
    }

    /** An atom with its ^ and _ scripts. */
    private fun parseItem(): LatexNode? {
        val first = stream.peek() ?: return null
        val start = first.range.start
        var node = if (first.kind == Token.Kind.SUP || first.kind == Token.Kind.SUB) LatexNode.Group(emptyList())
        else parseAtom() ?: return null
        while (true) {
            skipSpaces()
            val t = stream.peek() ?: break
            if (t.kind != Token.Kind.SUP && t.kind != Token.Kind.SUB) break
            stream.next()
            val arg = parseArgument() ?: LatexNode.Group(emptyList())
            node = if (t.kind == Token.Kind.SUP) LatexNode.Superscript(node, arg) else LatexNode.Subscript(node, arg)
            node.sourceRange = SourceRange(start, end())
        }
        return node
    }

    private fun parseAtom(): LatexNode? {
        val t = stream.next() ?: return null
        val node: LatexNode? = when (t.kind) {
            Token.Kind.SPACE, Token.Kind.ALIGN, Token.Kind.SUP, Token.Kind.SUB -> null
            Token.Kind.OPEN -> {
                val nodes = parseList { it.kind == Token.Kind.CLOSE }
                stream.next()
                LatexNode.Group(nodes, SourceRange(t.range.start, end()))
            }
            Token.Kind.CLOSE -> {
                diagnostics += ParseDiagnostic(
                    t.range, "Unexpected }", ParseDiagnostic.Severity.ERROR, ParseDiagnostic.Category.UNEXPECTED_TOKEN
                )
                null
            }
            Token.Kind.CHAR -> when (t.text) {
                "+", "-", "=", "<", ">", "*", "/" -> LatexNode.Operator(t.text)
                "'" -> LatexNode.Text("′")
                "~" -> LatexNode.Space(1f / 3f)
                else -> LatexNode.Text(t.text)
            }
            Token.Kind.COMMAND -> CommandRegistry.standard.find(t.text)
                .let { handler -> if (handler != null) handler(t.text, this, stream) else CommandRegistry.symbol(t.text) }
        }
        if (node != null && node.sourceRange == null) node.sourceRange = SourceRange(t.range.start, end())
        return node
    }
}

/**
 * The given Latex composable's front end. The stand-in reparses the whole input on every append.
 */
class IncrementalLatexParser {
    var currentInput: String = ""
        private set
    var currentDocument: LatexNode.Document = LatexNode.Document(emptyList())
        private set

    fun append(delta: String) {
        currentInput += delta
        currentDocument = LatexParser(currentInput).parseDocument()
    }

    fun clear() {
        currentInput = ""
        currentDocument = LatexNode.Document(emptyList())
    }
}
