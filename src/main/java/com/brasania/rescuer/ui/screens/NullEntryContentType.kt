/*
 * Content-type function that gives null for every item.
 */
package com.brasania.rescuer.ui.screens

internal object NullEntryContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
