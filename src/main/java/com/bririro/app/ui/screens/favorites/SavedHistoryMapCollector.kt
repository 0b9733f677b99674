/*
 * Receives channel lists from SavedHistoryFlow and rebuilds both history sections from scratch for
 * each list. Continue-watching rows use the history entry's own title and a localized content-type
 * subtitle. Live rows take their title and ids from the matching channel. The history lists are
 * fixed at construction, so only the channel list varies between emissions.
 */
package com.bririro.app.ui.screens.favorites

import com.bririro.app.R
import com.bririro.domain.model.Channel
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.PlaybackHistory
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns each emitted channel list into a [SavedHistorySnapshot] built from the
 * continue-watching entries and the recent live entries that still resolve to a channel.
 */
internal class SavedHistoryMapCollector(
    private val collector: FlowCollector<SavedHistorySnapshot>,
    private val continueWatchingHistory: List<PlaybackHistory>,
    private val recentLiveHistory: List<PlaybackHistory>,
    private val viewModel: FavoritesViewModel
) : FlowCollector<List<Channel>> {
    override suspend fun emit(value: List<Channel>) {
        // Channels are keyed by a (provider id, id) pair, so each live history entry can be found
        // by its providerId and contentId.
        val channelLookup: Map<Pair<Long, Long>, Channel> =
            FavoritesViewModel.associateByProviderAndAnyRawId(value)
        val continueWatching: MutableList<SavedHistoryUiModel> = mutableListOf<SavedHistoryUiModel>()
        for (item in continueWatchingHistory) {
            val title =
                item.title
            // The when is used as a value without an else, so a new ContentType case would need
            // its own branch here.
            val contentType = when (item.contentType) {
                ContentType.MOVIE -> viewModel.appContext.getString(R.string.favorites_content_type_movie)
                ContentType.SERIES -> viewModel.appContext.getString(R.string.favorites_content_type_series)
                ContentType.SERIES_EPISODE -> {
                    val episodeLabelBuilder = StringBuilder()
                    val season = item.seasonNumber
                    val episode = item.episodeNumber
                    // With both numbers known, the formatted resource receives them as its two
                    // arguments, for example season 2 and episode 5.
                    if (season != null && episode != null) {
                        episodeLabelBuilder.append(
                            viewModel.appContext.getString(
                                R.string.favorites_content_type_episode_format,
                                season,
                                episode
                            )
                        )
                    } else {
                        // With only one number known, the plain label gets a suffix: season 2
                        // alone appends " S2" and episode 5 alone appends "E5". With neither
                        // number, the label stays bare.
                        episodeLabelBuilder.append(viewModel.appContext.getString(R.string.favorites_content_type_episode))
                        item.seasonNumber?.let { episodeLabelBuilder.append(" S$it") }
                        item.episodeNumber?.let { episodeLabelBuilder.append("E$it") }
                    }
                    episodeLabelBuilder.toString()
                }
                ContentType.LIVE ->
                    viewModel.appContext.getString(R.string.favorites_content_type_live)
            }
            continueWatching.add(
                SavedHistoryUiModel(
                    history = item,
                    title = title,
                    subtitle =
                        contentType,
                    providerId = item.providerId
                )
            )
        }
        val liveChannels: MutableList<SavedHistoryUiModel> = mutableListOf<SavedHistoryUiModel>()
        // index counts every recent live entry, skipped ones included, so subtitles can have gaps.
        // If the second entry has no channel, the third still shows "Channel 3".
        for ((index, item) in recentLiveHistory.withIndex()) {
            // Live entries whose channel is no longer known are skipped.
            val channel: Channel =
                channelLookup[item.providerId to item.contentId] ?: continue
            liveChannels.add(
                SavedHistoryUiModel(
                    history = item,
                    title =
                        channel.name,
                    subtitle = "Channel ${index + 1}",
                    providerId = channel.providerId,
                    categoryId = channel.categoryId,
                    epgChannelId = channel.epgChannelId,
                    false
                )
            )
        }
        // One snapshot is emitted per channel list, even when both sections are empty.
        collector.emit(
            SavedHistorySnapshot(
                continueWatching = continueWatching,
                liveChannels = liveChannels
            )
        )
    }
}
