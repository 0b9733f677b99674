/*
 * Wraps a collector and forwards each string with leading and trailing whitespace removed.
 */
package com.bririro.app.ui.screens.movies

import kotlinx.coroutines.flow.FlowCollector

internal class TrimmingCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        collector.emit(value.trim())
    }
}
