/*
 * A key function that returns null for every item.
 */
package com.bririro.app.ui.screens.home

internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
