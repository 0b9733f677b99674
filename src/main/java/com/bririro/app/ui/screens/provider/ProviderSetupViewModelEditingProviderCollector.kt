/*
 * Marks the view model's UI state as editing whenever a non-null provider is emitted.
 */
package com.bririro.app.ui.screens.provider

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ProviderSetupViewModelEditingProviderCollector(private val viewModel: ProviderSetupViewModel) : FlowCollector<com.bririro.domain.model.Provider?> {
    
    
    override suspend fun emit(value: com.bririro.domain.model.Provider?) {
        // A null emission leaves isEditing unchanged, so this collector never resets the flag to
        // false.
        if (value != null) {
            viewModel._uiState.update { it.copy(isEditing = true) }
        }
    }


}
