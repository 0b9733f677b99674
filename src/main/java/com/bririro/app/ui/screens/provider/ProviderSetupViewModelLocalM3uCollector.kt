/*
 * Rebuilds the view model's set of known local M3U URLs from each emitted provider list.
 */
package com.bririro.app.ui.screens.provider

import kotlinx.coroutines.flow.FlowCollector

internal class ProviderSetupViewModelLocalM3uCollector(private val viewModel: ProviderSetupViewModel) : FlowCollector<List<com.bririro.domain.model.Provider>> {
    
    
    override suspend fun emit(value: List<com.bririro.domain.model.Provider>) {
        viewModel._knownLocalM3uUrls.value = value
            .mapNotNull { it.m3uUrl.takeIf { url -> url.startsWith("file://") } }
            .toSet()
        
    }


}
