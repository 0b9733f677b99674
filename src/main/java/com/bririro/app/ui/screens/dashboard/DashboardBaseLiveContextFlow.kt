/*
 * Emits one DashboardLiveContext built from null and an empty list.
 */
package com.bririro.app.ui.screens.dashboard

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<DashboardLiveContext>.emitEmptyLiveContext() {
    emit(DashboardLiveContext(null, emptyList()))
}
