package com.hrm.latex.parser.component.handler

import com.hrm.latex.parser.ParseDiagnostic
import com.hrm.latex.parser.model.LatexNode

fun CommandRegistry.installGroupHandlers() {
    register("begingroup", "bgroup") { name, ctx, _ ->
        ctx.parseCommandGroup(name)
    }

    // An unmatched \endgroup / \egroup: report an error diagnostic
    // and return an empty group at the closer's position.
    register("endgroup", "egroup") { name, ctx, stream ->
        val range = requireNotNull(stream.peek(-1)).range
        // The range comes from the token just read, the closer itself; the error is recorded
        // rather than thrown so parsing can continue.
        ctx.diagnostics.add(
            ParseDiagnostic(
                range = range,
                message = "Unexpected group closer: \\$name",
                severity = ParseDiagnostic.Severity.ERROR,
                category = ParseDiagnostic.Category.UNEXPECTED_TOKEN
            )
        )
        LatexNode.Group(emptyList(), range)
    }
}
