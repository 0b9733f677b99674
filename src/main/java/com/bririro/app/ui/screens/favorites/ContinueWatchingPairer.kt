/*
 * Unwraps a continue-watching result into a plain list and pairs it with the history list, which
 * is passed through unchanged, so both travel on as one value.
 */
package com.bririro.app.ui.screens.favorites

import com.bririro.domain.model.PlaybackHistory
import com.bririro.domain.usecase.ContinueWatchingResult

internal class ContinueWatchingPairer {
    operator fun invoke(
        continueWatching: ContinueWatchingResult,
        historyList: List<PlaybackHistory>
    ): Pair<List<PlaybackHistory>, List<PlaybackHistory>> {
        val continueWatchingItems = when (continueWatching) {
            is ContinueWatchingResult.Items -> continueWatching.items
            // A degraded result gives no continue-watching items instead of failing.
            ContinueWatchingResult.Degraded -> emptyList()
        }
        return Pair(continueWatchingItems, historyList)
    }
}
