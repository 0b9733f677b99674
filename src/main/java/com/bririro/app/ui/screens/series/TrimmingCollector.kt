/*
 * Forwards each emitted value to a string collector after trimming it; every value must be a
 * String at runtime, or the cast throws.
 */
package com.bririro.app.ui.screens.series

import kotlinx.coroutines.flow.FlowCollector

internal class TrimmingCollector<T>(
    private val collector: FlowCollector<String>,
) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        collector.emit((value as String).trim())
    }
}
