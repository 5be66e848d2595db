package com.brasania.rescuer.ui.screens

/** Content type provider that yields no content type for any item. */
object NullItemKey : (Any?) -> Nothing? {

    /**
     * Returns null for every item, so no items differ by content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
