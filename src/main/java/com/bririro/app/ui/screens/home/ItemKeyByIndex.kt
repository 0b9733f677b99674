/*
 * Turns a list index into its item's key using the given function.
 */
package com.bririro.app.ui.screens.home

internal class ItemKeyByIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
