package com.bririro.app.ui.screens.home

import com.bririro.app.ui.model.LiveTvChannelMode
import kotlinx.coroutines.flow.FlowCollector

internal class LiveTvModeMapper<T>(private val collector: FlowCollector<Any?>, private val companion: LiveTvChannelMode.Companion) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // The cast throws for null or any non-String value.
        collector.emit(companion.fromStorage(value as String))
    }
}
