/*
 * Copies each emitted thermal level into the view model's UI state, leaving other fields
 * unchanged.
 */
package com.bririro.app.ui.screens.multiview

import kotlinx.coroutines.flow.FlowCollector

internal class ThermalLevelCollector(private val viewModel: MultiViewViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int): Unit {
        viewModel._uiState.value = viewModel._uiState.value.copy(
            thermalLevel = value
        )
    }
}
