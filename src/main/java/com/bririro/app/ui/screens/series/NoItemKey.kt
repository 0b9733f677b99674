package com.bririro.app.ui.screens.series

// Default per-item lambda: yields null for every item.
object NoItemKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item maps to null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
