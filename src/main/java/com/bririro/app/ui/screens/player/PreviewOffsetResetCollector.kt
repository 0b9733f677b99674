/*
 * Clears the view model's preview offset on every emitted channel id, including null, ignoring the
 * id's value.
 */
package com.bririro.app.ui.screens.player

import kotlinx.coroutines.flow.FlowCollector

internal class PreviewOffsetResetCollector(
    private val viewModel: PlayerViewModel
) : FlowCollector<Long?> {
    override suspend fun emit(value: Long?) {
        viewModel.audioVideoOffsetPreviewMs.value = null
    }
}
