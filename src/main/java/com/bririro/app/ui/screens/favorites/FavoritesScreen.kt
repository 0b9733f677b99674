/*
 * Renders the Saved screen from the view model's state as one vertically scrolling column. At the
 * top is a header with two scope buttons. Below it are horizontally scrolling sections for saved
 * items, continue-watching history, recent live channels, group management and custom movie
 * groups. Card clicks go by content type to one of the three navigation callbacks. Only the scope
 * buttons and the promote buttons call back into the view model. The Section helper drops any
 * section whose list is empty.
 */
package com.bririro.app.ui.screens.favorites

import android.text.format.DateUtils
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.components.ContentCard
import com.bririro.app.ui.design.AppColors
import com.bririro.domain.model.ContentType

/** Saved items, what was watched, and the custom groups, of the current provider or of all providers. */
@Composable
fun FavoritesScreen(
    viewModel: FavoritesViewModel,
    onOpenChannel: (channelId: Long, providerId: Long) -> Unit,
    onOpenMovie: (Long) -> Unit,
    onOpenSeries: (Long) -> Unit,
) {
    // Each new FavoritesUiState from the view model recomposes the screen, and the first frame
    // uses the state flow's current value.
    val uiState by viewModel.uiState.collectAsState()
    // The whole screen scrolls vertically, while each section inside it scrolls horizontally on
    // its own.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 32.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.favorites_title), fontSize = 22.sp, color = AppColors.textPrimary)
            // Each pair holds the allProviders value a button selects and its label. For example,
            // with allProviders false, the current-provider button is drawn filled with a click
            // that does nothing, and pressing the outlined all-providers button calls
            // setAllProviders(true).
            listOf(false to R.string.saved_scope_current_provider, true to R.string.saved_scope_all_providers).forEach { (all, label) ->
                if (uiState.allProviders == all) {
                    Button(onClick = {}) { Text(stringResource(label)) }
                } else {
                    OutlinedButton(onClick = { viewModel.setAllProviders(all) }) { Text(stringResource(label)) }
                }
            }
        }
        // Only the saved items get an empty-state line, because the section below is then dropped
        // by Section and this text takes its place; the other sections vanish without a message.
        if (uiState.items.isEmpty()) Text(stringResource(R.string.favorites_no_favorites), color = AppColors.textSecondary)
        Section(stringResource(R.string.favorites_title), uiState.items) { item ->
            val watched = item.lastWatchedAt.takeIf { it > 0L }?.let { DateUtils.getRelativeTimeSpanString(it).toString() }
            // listOfNotNull drops the watched text when it is null, so an unwatched item shows
            // only its subtitle and a watched one shows "subtitle · 3 hours ago".
            ContentCard(item.title, listOfNotNull(item.subtitle, watched).joinToString(" · ")) {
                // Only the live callback receives the provider id, and any content type other than
                // LIVE or MOVIE falls through to the series callback.
                when (item.favorite.contentType) {
                    ContentType.LIVE -> onOpenChannel(item.favorite.contentId, item.providerId)
                    ContentType.MOVIE -> onOpenMovie(item.favorite.contentId)
                    else -> onOpenSeries(item.favorite.contentId)
                }
            }
        }
        Section(stringResource(R.string.favorites_continue_title), uiState.history.continueWatching) { item ->
            ContentCard(item.title, item.subtitle) {
                val history = item.history
                // A non-movie history entry opens its series, using seriesId when it is set and
                // otherwise the entry's own contentId.
                if (history.contentType == ContentType.MOVIE) onOpenMovie(history.contentId) else onOpenSeries(history.seriesId ?: history.contentId)
            }
        }
        Section(stringResource(R.string.favorites_recent_live_title), uiState.history.liveChannels) { item ->
            ContentCard(item.title, item.subtitle) { onOpenChannel(item.history.contentId, item.providerId) }
        }
        // Live and series management models share one section, with the live groups listed first.
        Section(stringResource(R.string.saved_group_manage_title), uiState.liveGroups + uiState.seriesGroups) { group ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                val count = stringResource(R.string.saved_group_manage_count, group.favoriteCount)
                Text(group.group.name + " · " + count, color = AppColors.textPrimary)
                // Only groups found in liveGroups get a promote button; series groups show just
                // their name and favourite count.
                if (group in uiState.liveGroups) {
                    // The click passes the inverse of isPromoted, so each press toggles the group
                    // between promoted and not.
                    OutlinedButton(onClick = { viewModel.setGroupPromoted(group.group.id, !group.isPromoted) }) {
                        Text(stringResource(if (group.isPromoted) R.string.saved_group_demote_home else R.string.saved_group_promote_home))
                    }
                }
            }
        }
        // Only the movies list of the groups snapshot is drawn here, by name alone; its live and
        // series lists are not used on this screen.
        Section(stringResource(R.string.saved_preset_custom_groups), uiState.groups.movies) { group ->
            Text(group.name, color = AppColors.textPrimary)
        }
    }
}

/** A titled row; an empty one is left out. */
@Composable
private fun <T> Section(title: String, items: List<T>, item: @Composable (T) -> Unit) {
    // An empty list composes nothing at all, neither the title nor the row.
    if (items.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, fontSize = 18.sp, color = AppColors.textSecondary)
        // Each section gets its own remembered scroll state, so scrolling one row leaves the
        // others where they are.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // All items are composed at once and in list order, not lazily.
            items.forEach { item(it) }
        }
    }
}
