/*
 * Passes each cast playback event from a collected flow straight to the view model's handler, with
 * no filtering or buffering.
 */
package com.bririro.app.ui.screens.series

import com.bririro.app.cast.CastPlaybackEvent
import kotlinx.coroutines.flow.FlowCollector

class CastPlaybackEventCollector(
    private val viewModel: SeriesDetailViewModel
) : FlowCollector<CastPlaybackEvent> {

    override suspend fun emit(event: CastPlaybackEvent) {
        viewModel.handleCastPlaybackEvent(event)
    }
}
