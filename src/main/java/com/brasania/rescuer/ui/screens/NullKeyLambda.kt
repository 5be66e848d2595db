package com.brasania.rescuer.ui.screens

/**
 * Maps every item to null, whatever is passed in.
 */
internal object NullKeyLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
