package com.brasania.rescuer.ui.screens

// Default content type of the list items: none for every item.
internal object GenerateDialogNoContentType : (Any?) -> Any? {
    /**
     * Null is returned for any item, so all items share one type.
     */
    override fun invoke(item: Any?): Any? = null
}
