/*
 * Turns a list index into its item's content type using the given function.
 */
package com.bririro.app.ui.screens.home

internal class ItemContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
