/*
 * Emits a single zero as the series count, then returns.
 */
package com.bririro.app.ui.screens.dashboard

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Int>.emitZeroSeriesCount() {
    emit(0)
}
