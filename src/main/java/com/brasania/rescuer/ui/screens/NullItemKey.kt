package com.brasania.rescuer.ui.screens

// Default key selector for lazy list items: no explicit key.
internal object NullItemKey : (Any) -> Any? {
    /**
     * Returning null lets the lazy list fall back to position-based item identity.
     */
    override fun invoke(p1: Any): Any? {
        return null
    }
}
