package com.bririro.app.ui.screens.home

import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that extracts parental control level from HomeUiState.
 */
internal class ChannelsForCategoryParentalLevelCollector<T>(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<T> {
    /**
     * The cast throws ClassCastException unless upstream emits HomeUiState values.
     */
    override suspend fun emit(value: T) {
        downstream.emit((value as HomeUiState).parentalControlLevel)
    }
}
