/*
 * Adapts onSourceTypeSelected into a function object by binding the view model, UI state and
 * selected tab, so callers pass only the source type.
 */
package com.bririro.app.ui.screens.provider

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class PrimarySourceTypeSelected(
    private val viewModel: ProviderSetupViewModel,
    private val uiState: State<ProviderSetupState>,
    private val selectedTab: MutableState<Int>,
) : (SourceType) -> Unit {
    override fun invoke(sourceType: SourceType) = onSourceTypeSelected(viewModel, uiState, selectedTab, sourceType)
}
