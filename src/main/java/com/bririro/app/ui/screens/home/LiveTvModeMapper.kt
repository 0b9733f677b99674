package com.bririro.app.ui.screens.home

import com.bririro.app.ui.model.LiveTvChannelMode
import kotlinx.coroutines.flow.FlowCollector

internal class LiveTvModeMapper(private val collector: FlowCollector<Any?>, private val companion: LiveTvChannelMode.Companion) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // An unset mode arrives as null and maps to the default.
        collector.emit(companion.fromStorage(value as String?))
    }
}
