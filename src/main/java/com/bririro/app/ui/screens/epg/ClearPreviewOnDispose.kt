/*
 * Compose dispose hook that asks the EPG view model to clear its preview.
 */
package com.bririro.app.ui.screens.epg

import androidx.compose.runtime.DisposableEffectResult

internal class ClearPreviewOnDispose(
    private val viewModel: EpgViewModel
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.clearPreview()
    }
}
