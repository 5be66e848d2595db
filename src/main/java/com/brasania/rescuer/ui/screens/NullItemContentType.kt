/*
 * A content-type lambda that returns null for every item, so all items share one type.
 */
package com.brasania.rescuer.ui.screens

internal object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
