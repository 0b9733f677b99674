/*
 * Checks that DashboardViewModel's snapshot gathers favourites, recent channels, Continue
 * Watching, library counts and the chosen shelf order from a synced provider.
 * syncedProviderWithSavedItems saves an Xtream provider pointing at ProviderStandIn, waits for its
 * sync, looks up row ids by name in Room and writes favourites, a favourite group and three
 * history entries through the repositories. The test then collects uiState in viewModelScope and
 * polls with waitFor, which moves the main looper by hand, until every shelf and count it asserts
 * has arrived. Both helpers are internal.
 */
package com.bririro.app.ui.screens.dashboard

import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.test.core.app.ApplicationProvider
import com.bririro.app.BririRoApplication
import com.bririro.app.di.AppGraph
import com.bririro.app.di.appGraph
import com.bririro.app.storePreferences
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.domain.model.AppHomeDashboardShelf
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.PlaybackHistory
import com.bririro.domain.model.Provider
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.Result
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ProviderStandIn

/** The view model works on the main thread, which a Robolectric test runs by hand. */
internal fun waitFor(condition: suspend () -> Boolean) {
    // The limit is 30 s; once it passes, check throws IllegalStateException with "Timed out".
    val deadline = System.currentTimeMillis() + 30_000
    // The condition runs in a new runBlocking on each pass, so a condition that suspends holds the
    // test thread until it returns.
    while (!runBlocking { condition() }) {
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        // idle runs every main-looper task due now, which is where the view model's main-thread
        // work happens; the 20 ms sleep then lets background threads move on.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The stand-in's Xtream provider, saved, active and synced; with a live favourite group "Evening" holding Motor TV. */
internal fun AppGraph.syncedProviderWithSavedItems(server: ProviderStandIn): Long {
    // The cast to Success fails the test if saving fails; data is the new provider's id.
    val id = runBlocking { (providerRepository.saveProvider(Provider(name = "Demo", type = ProviderType.XTREAM_CODES, serverUrl = server.baseUrl, username = "demo", password = "demo")) as Result.Success).data }
    // lastSyncedAt above 0 is taken as the end of sync, after which the rows idOf reads exist; a
    // missing provider counts as 0 and keeps waiting.
    waitFor { (providerDao.getById(id)?.lastSyncedAt ?: 0L) > 0L }
    // The table name is put into the SQL as text while providerId and name are bound. The result
    // of moveToFirst is ignored, so a name with no row makes getLong throw.
    fun idOf(table: String, name: String) = database.query("SELECT id FROM $table WHERE providerId = ? AND name = ?", arrayOf(id, name)).use { it.moveToFirst(); it.getLong(0) }
    runBlocking {
        // Sport One is added before Demo News, the order the favourite channels shelf is expected
        // to show.
        favoriteRepository.addFavorite(id, idOf("channels", "Sport One"), ContentType.LIVE)
        favoriteRepository.addFavorite(id, idOf("channels", "Demo News"), ContentType.LIVE)
        favoriteRepository.addFavorite(id, idOf("movies", "Fast Road"), ContentType.MOVIE)
        favoriteRepository.addFavorite(id, idOf("series", "Harbor Lights"), ContentType.SERIES)
        // Motor TV goes into the "Evening" group; the test expects the favourite channels shelf to
        // hold only the two ungrouped channels.
        val evening = favoriteRepository.createGroup(id, "Evening", ContentType.LIVE)
        favoriteRepository.addFavorite(id, idOf("channels", "Motor TV"), ContentType.LIVE, evening)
        // lastWatchedAt values 1,000, 2,000 and 3,000 rank the history: the episode newest, then
        // the movie, then the channel.
        playbackHistoryRepository.recordPlayback(PlaybackHistory(idOf("channels", "City Local"), ContentType.LIVE, id, "City Local", lastWatchedAt = 1_000L))
        // The movie is 60 s into a 6,120 s run, which leaves it unfinished for Continue Watching.
        playbackHistoryRepository.recordPlayback(
            PlaybackHistory(idOf("movies", "Fast Road"), ContentType.MOVIE, id, "Fast Road", resumePositionMs = 60_000L, totalDurationMs = 6_120_000L, lastWatchedAt = 2_000L),
        )
        // The episode id 20012 is not looked up; it is tied to Harbor Lights by seriesId, season
        // 1, episode 2.
        playbackHistoryRepository.recordPlayback(
            PlaybackHistory(
                20012L, ContentType.SERIES_EPISODE, id, "The Storm", seriesId = idOf("series", "Harbor Lights"),
                seasonNumber = 1, episodeNumber = 2, resumePositionMs = 1_000L, totalDurationMs = 100_000L, lastWatchedAt = 3_000L,
            ),
        )
    }
    return id
}

@RunWith(RobolectricTestRunner::class)
class DashboardViewModelTest {
    private val graph = ApplicationProvider.getApplicationContext<BririRoApplication>().appGraph
    private val server = ProviderStandIn().apply { start() }

    @After
    fun stopServer() = server.stop()

    @Test
    fun shelvesHoldTheSavedAndWatchedItemsInOrderWithTheLibraryCounts() {
        // The shelves are stored as one comma-separated string; the snapshot is expected to list
        // them in this order as AppHomeDashboardShelf values.
        storePreferences { setPreference(PreferencesKeys.APP_HOME_DASHBOARD_SHELVES, "TOP_RATED_MOVIES,FAVORITE_CHANNELS") }
        graph.syncedProviderWithSavedItems(server)
        val viewModel = graph.viewModelFactory.create(DashboardViewModel::class.java, MutableCreationExtras())
        // viewModelScope runs on the main dispatcher, so this collector only moves on when waitFor
        // idles the main looper.
        viewModel.viewModelScope.launch { viewModel.uiState.collect {} }
        // Each shelf and count arrives from its own query, so the test waits for all that it checks.
        waitFor {
            viewModel.uiState.value.snapshot.let {
                it.shelves.continueWatching.size == 2 && it.shelves.continueWatchingSeries.isNotEmpty() && it.shelves.favoriteSeries.isNotEmpty() &&
                    it.shelves.favoriteChannels.size == 2 && it.shelves.recentChannels.isNotEmpty() && it.shelves.favoriteMovies.isNotEmpty() &&
                    it.liveChannelCount > 0 && it.movieCount > 0 && it.seriesCount > 0 && it.homeDashboardShelves.size == 2
            }
        }

        val snapshot = viewModel.uiState.value.snapshot
        val shelves = snapshot.shelves
        assertEquals(listOf("Sport One", "Demo News"), shelves.favoriteChannels.map { it.name })
        // City Local is the only live entry in the history, so it alone fills recent channels.
        assertEquals(listOf("City Local"), shelves.recentChannels.map { it.name })
        assertEquals(listOf("Fast Road"), shelves.favoriteMovies.map { it.name })
        assertEquals(listOf("Harbor Lights"), shelves.favoriteSeries.map { it.name })
        // The episode stands for its series, newest first.
        assertEquals(listOf("The Storm", "Fast Road"), shelves.continueWatching.map { it.title })
        assertEquals(listOf("The Storm"), shelves.continueWatchingSeries.map { it.title })
        // Expected counts are 8 live channels, 5 movies and 2 series, as synced from
        // ProviderStandIn.
        assertEquals(listOf(8, 5, 2), listOf(snapshot.liveChannelCount, snapshot.movieCount, snapshot.seriesCount))
        assertEquals(listOf(AppHomeDashboardShelf.TOP_RATED_MOVIES, AppHomeDashboardShelf.FAVORITE_CHANNELS), snapshot.homeDashboardShelves)
    }
}
