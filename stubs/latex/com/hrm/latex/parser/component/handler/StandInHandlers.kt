// Stand-in for the part of the com.hrm.latex renderer library that is not served: the handlers of
// the common commands and their symbol tables (Greek letters, relations, operators, accents).
package com.hrm.latex.parser.component.handler

import com.hrm.latex.parser.LatexParser
import com.hrm.latex.parser.Token
import com.hrm.latex.parser.model.LatexNode

/**
 * Registers, on the registry it is called on, one handler per command name. Commands that take
 * arguments read their braced arguments through the parser in source order, and a missing argument
 * becomes an empty Group. Symbol-like commands map through the fixed tables below. \label, \right
 * and the style and numbering switches return null, so they make no node. \left reads on to the
 * matching \right itself. \begin reads rows up to \end and keeps its environment name, but the
 * closing name is read and then dropped.
 */
internal fun CommandRegistry.installStandInHandlers() {
    register("frac", "dfrac", "tfrac", "cfrac") { _, ctx, _ -> LatexNode.Fraction(ctx.arg(), ctx.arg()) }
    register("binom", "dbinom", "tbinom") { _, ctx, _ -> LatexNode.Binomial(ctx.arg(), ctx.arg()) }
    register("sqrt") { _, ctx, _ ->
        val index = ctx.parseOptional()
        LatexNode.Root(ctx.arg(), index)
    }
    register("text", "textrm", "textbf", "textit", "mbox", "mathrm", "operatorname") { _, ctx, _ ->
        LatexNode.TextMode(ctx.readRawArgument())
    }
    register("mathbb") { _, ctx, _ ->
        LatexNode.TextMode(ctx.readRawArgument().map { DOUBLE_STRUCK[it] ?: it }.joinToString(""))
    }
    register("mathbf", "mathit", "mathsf", "mathtt", "mathcal", "mathscr", "mathfrak", "boldsymbol", "bm") { name, ctx, _ ->
        LatexNode.Style(ctx.parseArgumentList(), name)
    }
    register("mathbin", "mathrel", "mathop", "mathord") { name, ctx, _ -> LatexNode.MathClass(ctx.parseArgumentList(), name) }
    register("textcolor") { _, ctx, _ ->
        val color = ctx.readRawArgument()
        LatexNode.Color(ctx.parseArgumentList(), color)
    }
    // \color switches the colour for the rest of the group
    register("color") { _, ctx, _ ->
        val color = ctx.readRawArgument()
        LatexNode.Color(ctx.parseList { it.kind == Token.Kind.CLOSE }, color)
    }
    register("left") { _, ctx, _ ->
        val left = ctx.delimiter()
        val content = ctx.parseList { it.isCommand("right") }
        ctx.stream.next()
        LatexNode.Delimited(left, content, ctx.delimiter())
    }
    register("right") { _, ctx, _ -> ctx.delimiter(); null }
    register("big", "Big", "bigg", "Bigg", "bigl", "bigr", "Bigl", "Bigr", "biggl", "biggr") { _, ctx, _ ->
        LatexNode.Text(ctx.delimiter())
    }
    for ((name, mark) in ACCENTS) register(name) { _, ctx, _ -> LatexNode.Accent(ctx.arg(), mark) }
    register("boxed", "fbox") { _, ctx, _ -> LatexNode.Boxed(ctx.parseArgumentList()) }
    register("overset", "stackrel") { _, ctx, _ ->
        val above = ctx.arg()
        LatexNode.Stack(ctx.arg(), above, null)
    }
    register("underset") { _, ctx, _ ->
        val below = ctx.arg()
        LatexNode.Stack(ctx.arg(), null, below)
    }
    register("substack") { _, ctx, stream ->
        if (stream.peek()?.kind == Token.Kind.OPEN) stream.next()
        LatexNode.Substack(ctx.parseRows { it.kind == Token.Kind.CLOSE })
    }
    register("begin") { _, ctx, _ ->
        val env = ctx.readRawArgument()
        val rows = ctx.parseRows { it.isCommand("end") }
        ctx.readRawArgument()
        LatexNode.Matrix(rows, env)
    }
    register("tag") { _, ctx, stream ->
        val starred = stream.peek()?.text == "*"
        if (starred) stream.next()
        LatexNode.Tag(ctx.arg(), starred)
    }
    for ((name, op) in BIG_OPERATORS) register(name) { _, _, _ -> LatexNode.BigOperator(op) }
    register(*FUNCTIONS) { name, _, _ -> LatexNode.Operator(name) }
    register("bmod") { _, _, _ -> LatexNode.Operator("mod") }
    for ((name, em) in SPACES) register(name) { _, _, _ -> LatexNode.Space(em) }
    register("hspace") { _, ctx, _ ->
        val size = ctx.readRawArgument().trim()
        val value = size.takeWhile { it.isDigit() || it == '.' || it == '-' }.toFloatOrNull() ?: 0f
        LatexNode.HSpace(if (size.endsWith("pt")) value / 10f else value)
    }
    register("label") { _, ctx, _ -> ctx.readRawArgument(); null }
    register("\\", "displaystyle", "textstyle", "scriptstyle", "limits", "nolimits", "nonumber", "notag") { _, _, _ -> null }
    register("{", "}", "%", "$", "&", "_", "#") { name, _, _ -> LatexNode.Text(name) }
}

private fun LatexParser.arg(): LatexNode = parseArgument() ?: LatexNode.Group(emptyList())

/** The delimiter after \left, \right or \big: "." is none. */
private fun LatexParser.delimiter(): String {
    while (stream.peek()?.kind == Token.Kind.SPACE) stream.next()
    val t = stream.next() ?: return ""
    return when {
        t.text == "." -> ""
        t.kind == Token.Kind.COMMAND -> SYMBOLS[t.text] ?: t.text
        else -> t.text
    }
}

internal val SYMBOLS: Map<String, String> = mapOf(
    "alpha" to "α", "beta" to "β", "gamma" to "γ", "delta" to "δ", "epsilon" to "ϵ", "varepsilon" to "ε",
    "zeta" to "ζ", "eta" to "η", "theta" to "θ", "vartheta" to "ϑ", "iota" to "ι", "kappa" to "κ",
    "lambda" to "λ", "mu" to "μ", "nu" to "ν", "xi" to "ξ", "pi" to "π", "varpi" to "ϖ", "rho" to "ρ",
    "varrho" to "ϱ", "sigma" to "σ", "varsigma" to "ς", "tau" to "τ", "upsilon" to "υ", "phi" to "ϕ",
    "varphi" to "φ", "chi" to "χ", "psi" to "ψ", "omega" to "ω", "Gamma" to "Γ", "Delta" to "Δ",
    "Theta" to "Θ", "Lambda" to "Λ", "Xi" to "Ξ", "Pi" to "Π", "Sigma" to "Σ", "Upsilon" to "Υ",
    "Phi" to "Φ", "Psi" to "Ψ", "Omega" to "Ω",
    "infty" to "∞", "pm" to "±", "mp" to "∓", "times" to "×", "div" to "÷", "cdot" to "·", "ast" to "∗",
    "circ" to "∘", "bullet" to "•", "leq" to "≤", "le" to "≤", "geq" to "≥", "ge" to "≥", "neq" to "≠",
    "ne" to "≠", "approx" to "≈", "equiv" to "≡", "sim" to "∼", "simeq" to "≃", "cong" to "≅",
    "propto" to "∝", "ll" to "≪", "gg" to "≫", "to" to "→", "rightarrow" to "→", "leftarrow" to "←",
    "gets" to "←", "leftrightarrow" to "↔", "Rightarrow" to "⇒", "implies" to "⇒", "Leftarrow" to "⇐",
    "Leftrightarrow" to "⇔", "iff" to "⇔", "mapsto" to "↦", "uparrow" to "↑", "downarrow" to "↓",
    "in" to "∈", "notin" to "∉", "ni" to "∋", "subset" to "⊂", "supset" to "⊃", "subseteq" to "⊆",
    "supseteq" to "⊇", "cup" to "∪", "cap" to "∩", "setminus" to "∖", "emptyset" to "∅",
    "varnothing" to "∅", "forall" to "∀", "exists" to "∃", "neg" to "¬", "lnot" to "¬", "land" to "∧",
    "wedge" to "∧", "lor" to "∨", "vee" to "∨", "partial" to "∂", "nabla" to "∇", "prime" to "′",
    "angle" to "∠", "perp" to "⊥", "parallel" to "∥", "mid" to "∣", "triangle" to "△", "degree" to "°",
    "cdots" to "⋯", "ldots" to "…", "dots" to "…", "vdots" to "⋮", "ddots" to "⋱", "therefore" to "∴",
    "because" to "∵", "langle" to "⟨", "rangle" to "⟩", "lfloor" to "⌊", "rfloor" to "⌋",
    "lceil" to "⌈", "rceil" to "⌉", "vert" to "|", "lvert" to "|", "rvert" to "|", "Vert" to "‖",
    "|" to "‖", "lbrace" to "{", "rbrace" to "}", "ell" to "ℓ", "hbar" to "ℏ", "Re" to "ℜ", "Im" to "ℑ",
    "aleph" to "ℵ", "star" to "⋆", "square" to "□", "Box" to "□", "backslash" to "\\", "colon" to ":",
    "odot" to "⊙", "oplus" to "⊕", "otimes" to "⊗",
)

private val BIG_OPERATORS = mapOf(
    "sum" to "∑", "prod" to "∏", "coprod" to "∐", "int" to "∫", "iint" to "∬", "iiint" to "∭",
    "oint" to "∮", "bigcup" to "⋃", "bigcap" to "⋂", "bigoplus" to "⨁", "lim" to "lim",
    "limsup" to "lim sup", "liminf" to "lim inf", "max" to "max", "min" to "min", "sup" to "sup",
    "inf" to "inf", "det" to "det",
)

private val FUNCTIONS = arrayOf(
    "sin", "cos", "tan", "cot", "sec", "csc", "arcsin", "arccos", "arctan", "sinh", "cosh", "tanh",
    "ln", "lg", "log", "exp", "deg", "dim", "gcd", "ker", "arg", "hom", "Pr",
)

private val SPACES = mapOf(
    "," to 1f / 6f, ":" to 2f / 9f, ";" to 5f / 18f, "!" to -1f / 6f, " " to 1f / 3f,
    "quad" to 1f, "qquad" to 2f, "enspace" to 0.5f, "thinspace" to 1f / 6f,
)

private val ACCENTS = mapOf(
    "hat" to "\u0302", "widehat" to "\u0302", "bar" to "\u0304", "overline" to "\u0305",
    "tilde" to "\u0303", "widetilde" to "\u0303", "vec" to "\u20D7", "overrightarrow" to "\u20D7",
    "dot" to "\u0307", "ddot" to "\u0308", "check" to "\u030C", "acute" to "\u0301", "grave" to "\u0300",
    "breve" to "\u0306", "underline" to "\u0332",
)

private val DOUBLE_STRUCK = mapOf('R' to 'ℝ', 'N' to 'ℕ', 'Z' to 'ℤ', 'Q' to 'ℚ', 'C' to 'ℂ', 'P' to 'ℙ')
