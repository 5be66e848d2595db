package com.hrm.latex.renderer.utils

/** Space rule strength */
private enum class SpaceRule { NONE, THIN, MEDIUM, THICK }
