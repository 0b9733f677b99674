/*
 * Forwards the selected channel's stored offset stream into this collector; with no channel it
 * emits a single null, so the snapshot builder uses the global offset.
 */
package com.bririro.app.ui.screens.player

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

@OptIn(ExperimentalCoroutinesApi::class)
internal suspend fun FlowCollector<Int?>.emitChannelAudioVideoOffset(
    channelId: Long?,
    viewModel: PlayerViewModel
) {
    val source = channelId?.let(viewModel.preferencesRepository::observeAudioVideoOffsetForChannel)
        ?: flowOf(null)
    emitAll(source)
}
