/*
 * Groups playback history entries by series id, falling back to the content id when an entry has
 * no series id.
 */
package com.bririro.app.ui.screens.series

import com.bririro.domain.model.PlaybackHistory

internal class PlaybackHistoryKeyGrouping(
    private val source: Iterable<PlaybackHistory>
) : Grouping<PlaybackHistory, Long> {
    override fun sourceIterator(): Iterator<PlaybackHistory> = source.iterator()

    override fun keyOf(element: PlaybackHistory): Long = element.seriesId ?: element.contentId
}
