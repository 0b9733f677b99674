/*
 * Emits one empty list, giving collectors a value for no series.
 */
package com.bririro.app.ui.screens.dashboard

import com.bririro.domain.model.Series
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<Series>>.emitEmptySeries() {
    emit(emptyList())
}
