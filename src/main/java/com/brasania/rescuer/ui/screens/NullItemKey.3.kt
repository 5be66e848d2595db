package com.brasania.rescuer.ui.screens

/** Default grid item key: none. */
object NullItemKey : (Any?) -> Nothing? {
    /**
     * This returns null for every item, so no item gets an explicit key.
     */
    override fun invoke(item: Any?) = null
}
