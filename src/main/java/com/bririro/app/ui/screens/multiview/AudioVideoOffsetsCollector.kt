/*
 * Ignores each emitted Unit and reapplies the audio/video offsets to the view model's active
 * engines.
 */
package com.bririro.app.ui.screens.multiview

import kotlinx.coroutines.flow.FlowCollector

internal class AudioVideoOffsetsCollector(private val viewModel: MultiViewViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit): Unit {
        viewModel.applyAudioVideoOffsetsToActiveEngines()
    }
}
