/*
 * Tests the series library and detail screens against a ProviderStandIn that starts when the test
 * instance is created. The RuleChain runs startedOn first, whose block seeds a second version of
 * Harbor Lights and a finished episode in playback history, and only then the Compose rule that
 * opens MainActivity. Tests change data through the app graph (hidden categories, preferences,
 * playback history, a cast request) and wait for the open screen to show the result. Two tests
 * instead insert portal and media-server providers directly, sync them and read their seasons
 * through the series repository.
 */
package com.bririro.app.ui.screens.series

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.bririro.app.MainActivity
import com.bririro.app.awaitText
import com.bririro.app.cast.CastMediaRequestResult
import com.bririro.app.cast.installRewritePlugin
import com.bririro.app.di.appGraph
import com.bririro.app.ui.screens.movies.hideCategories
import com.bririro.app.ui.screens.movies.startedOn
import com.bririro.app.ui.screens.movies.waitFor
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.data.remote.jellyfin.JellyfinClient
import com.bririro.domain.model.AppTopLevelDestination
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.PlaybackHistory
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.StreamInfo
import com.bririro.domain.model.VodDuplicateHandlingMode
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ProviderStandIn

@RunWith(RobolectricTestRunner::class)
class SeriesTest {
    /**
     * Started at construction, before the rule chain runs, so startedOn can be given its base URL.
     */
    private val server = ProviderStandIn().apply { start() }
    /**
     * Not a rule of its own: it runs inside the chain below, so the seeding happens before the
     * activity starts.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    // Harbor Lights gets a second version, and its first season's last episode was watched to the end.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(startedOn(AppTopLevelDestination.SERIES, server) { providerId ->
        runBlocking {
            // Harbor Lights must be the only hit. Both rows get logicalGroupId "harbor", the
            // second under the next id with a new name, so the group holds two versions.
            val harbor = database.seriesDao().search(providerId, "Harbor Lights").first().single()
            database.seriesDao().insertAll(
                listOf(harbor.copy(logicalGroupId = "harbor"), harbor.copy(id = harbor.id + 1, logicalGroupId = "harbor", name = "Harbor Lights (Dubbed)")),
            )
            // The resume position equals the total duration, 1,000 of 1,000 ms.
            playbackHistoryRepository.recordPlayback(
                PlaybackHistory(20012, ContentType.SERIES_EPISODE, providerId, seriesId = harbor.id, resumePositionMs = 1_000, totalDurationMs = 1_000),
            )
        }
    }).around(compose)

    @After
    fun stopServer() = server.stop()

    @Test
    fun theDetailListsSeasonsAndEpisodesResumesAndRemembersTheVersion() {
        // The number in brackets is the count of series in the category.
        compose.awaitText("Drama Series (1)")
        // Hiding another category in its place shows a hidden one again.
        compose.activity.appGraph.hideCategories(ContentType.SERIES, "Drama Series")
        // A hidden category disappears from the open list.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Drama Series (1)").fetchSemanticsNodes().isEmpty() }
        compose.activity.appGraph.hideCategories(ContentType.SERIES, "Comedy Series")
        compose.awaitText("Drama Series (1)")
        compose.activity.appGraph.hideCategories(ContentType.SERIES)
        compose.awaitText("Harbor Lights")
        compose.onAllNodesWithText("Harbor Lights")[0].performScrollTo().performClick()
        compose.awaitText("Resume S1 E2")
        // Four episodes over two seasons, one of them finished, leave 3 unwatched.
        compose.awaitText("3 unwatched")
        compose.awaitText("1. Arrival")
        compose.awaitText("2. The Storm")
        compose.onAllNodesWithText("Season 2")[0].performClick()
        compose.awaitText("1. New Tides")
        // What the player stores reaches the open page.
        val graph = compose.activity.appGraph
        val last = runBlocking { graph.playbackHistoryRepository.getRecentlyWatched(1).first().single() }
        // The latest history entry is copied onto content 20021 with a 5,000 ms resume position;
        // the detail page, already open, must switch to S2 E1 from history alone.
        runBlocking { graph.playbackHistoryRepository.recordPlayback(last.copy(contentId = 20021, resumePositionMs = 5_000, lastWatchedAt = 0L)) }
        compose.awaitText("Resume S2 E1")

        // Choosing the dubbed version stores it as the selection for its group.
        compose.onAllNodesWithText("Harbor Lights (Dubbed)")[0].performScrollTo().performClick()
        compose.waitUntil(30_000) {
            // The choice is stored from the main thread's coroutine, which runs once its looper does.
            shadowOf(Looper.getMainLooper()).idle()
            // The wait ends once exactly one selection exists.
            runBlocking { graph.preferencesRepository.vodVariantSelections.first().values.singleOrNull() } != null
        }
        val providerId = runBlocking { graph.providerDao.getAllSync().first { it.isActive }.id }
        // Selections are keyed by provider id and logical group id, joined with a colon.
        val chosen = runBlocking { graph.preferencesRepository.vodVariantSelections.first().getValue("$providerId:harbor") }
        assertEquals("Harbor Lights (Dubbed)", runBlocking { graph.seriesRepository.getSeries(chosen) }?.name)
        // The library now shows the chosen version of the group.
        val shown = runBlocking { graph.seriesRepository.getFreshPreview(providerId, 18).first() }.filter { it.logicalGroupId == "harbor" }
        // Of the "harbor" group, only the chosen id appears among the first 18 preview items.
        assertEquals(listOf(chosen), shown.map { it.id })
    }

    @Test
    fun thePageSaysCastingForItsOwnEpisodeWhoseUrlAPluginRewrote() {
        compose.awaitText("Harbor Lights")
        compose.onAllNodesWithText("Harbor Lights")[0].performScrollTo().performClick()
        compose.awaitText("1. Arrival")
        val graph = compose.activity.appGraph
        // Installed after the page opened, so the rewrite applies only to the cast request built
        // below.
        installRewritePlugin(compose.activity.application)
        val harbor = runBlocking { graph.database.seriesDao().search(graph.providerDao.getAllSync().first { it.isActive }.id, "Harbor Lights").first() }.first { it.name == "Harbor Lights" }
        val episode = runBlocking { graph.seriesRepository.getSeasons(harbor.id) }.first().episodes.first()
        // The factory must return Ready; the page then has to match the cast to its own episode
        // even though the plugin rewrote the URL.
        val request = graph.castMediaRequestFactory.create(StreamInfo(episode.streamUrl), episode.title, isLive = false) as CastMediaRequestResult.Ready
        // Launched without waiting on it, because the test checks only the screen text.
        CoroutineScope(Dispatchers.IO).launch { graph.castPlaybackCoordinator.cast(request.request) }
        compose.awaitText("Casting")
    }

    @Test
    fun showingEveryDuplicateCountsEachVersion() {
        compose.awaitText("Drama Series (1)")
        // By default the two Harbor Lights versions count once: 1 in Drama Series and 2 in All.
        compose.awaitText("All (2)")
        // SHOW_ALL counts each version, raising both counts by one.
        runBlocking { compose.activity.appGraph.preferencesRepository.setPreference(PreferencesKeys.VOD_DUPLICATE_HANDLING_MODE, VodDuplicateHandlingMode.SHOW_ALL.name) }
        compose.awaitText("Drama Series (2)")
        compose.awaitText("All (3)")
    }

    @Test
    fun portalAndMediaServerSeriesListTheirEpisodesToPlay() {
        val graph = compose.activity.appGraph
        val http = OkHttpClient()
        // POSTs an empty form to a path on the server and returns the body as text.
        val post = { path: String -> http.newCall(Request.Builder().url("${server.baseUrl}/$path").post(FormBody.Builder().build()).build()).execute().use { it.body!!.string() } }
        // Initiate returns a code and a secret; once the code is approved, the secret is exchanged
        // for a user id and an access token.
        val quickConnect = JsonParser.parseString(post("QuickConnect/Initiate")).asJsonObject
        post("QuickConnect/Authorize?code=${quickConnect["Code"].asString}")
        val auth = runBlocking { JellyfinClient(server.baseUrl, http).authenticateWithQuickConnect(quickConnect["Secret"].asString) }
        // The media-server provider stores the user id as username and the encrypted access token
        // as password.
        val providers = listOf(
            ProviderEntity(name = "Portal", type = ProviderType.STALKER_PORTAL, serverUrl = "${server.baseUrl}/c/", stalkerMacAddress = "00:1A:79:00:00:01"),
            ProviderEntity(name = "Media", type = ProviderType.JELLYFIN, serverUrl = server.baseUrl, username = auth.userId, password = graph.credentialCrypto.encrypt(auth.accessToken)),
        )
        for (provider in providers) {
            // Inserted straight through the DAO and synced by its new id, skipping the setup form.
            val id = runBlocking { graph.providerDao.insert(provider).also { graph.syncManager.syncProvider(it) } }
            val harbor = { runBlocking { graph.database.seriesDao().search(id, "Harbor Lights").first() }.singleOrNull() }
            waitFor { harbor() != null }
            val seasons = runBlocking { graph.seriesRepository.getSeasons(harbor()!!.id) }
            // Both providers must yield the same four episodes, in season order.
            assertEquals(listOf(1, 1, 2, 2), seasons.flatMap { season -> season.episodes.map { it.seasonNumber } })
            assertEquals(listOf("Arrival", "The Storm", "New Tides", "Lighthouse"), seasons.flatMap { it.episodes }.map { it.title })
            // The second episode's stream URL must be fetchable from the server.
            assertTrue(http.newCall(Request.Builder().url(seasons[0].episodes[1].streamUrl).build()).execute().use { it.isSuccessful })
        }
    }

    @Test
    fun aPortalSeasonListsTheEpisodesOfEveryPage() {
        val graph = compose.activity.appGraph
        val portal = ProviderEntity(name = "Portal", type = ProviderType.STALKER_PORTAL, serverUrl = "${server.baseUrl}/c/", stalkerMacAddress = "00:1A:79:00:00:01")
        val id = runBlocking { graph.providerDao.insert(portal).also { graph.syncManager.syncProvider(it) } }
        val office = { runBlocking { graph.database.seriesDao().search(id, "Office Hours").first() }.singleOrNull() }
        waitFor { office() != null }
        // The portal lists two items a page.
        assertEquals(listOf("Day One", "The Pitch", "Launch"), runBlocking { graph.seriesRepository.getSeasons(office()!!.id) }.single().episodes.map { it.title })
    }
}
