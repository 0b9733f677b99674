/*
 * Copies each emitted Drive auth state into the view model's UI state as the driveConnected flag.
 */
package com.bririro.app.ui.screens.provider

import com.bririro.domain.manager.DriveAuthState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ProviderSetupViewModelDriveAuthCollector(private val viewModel: ProviderSetupViewModel) : FlowCollector<DriveAuthState> {
    
    
    override suspend fun emit(value: DriveAuthState) {
        
        // Only SignedIn sets the flag to true, and any other state clears it again.
        viewModel._uiState.update { it.copy(driveConnected = value is DriveAuthState.SignedIn) }
    }


}
