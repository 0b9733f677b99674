package com.bririro.app.ui.screens.series

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.bririro.app.MainActivity
import com.bririro.app.awaitText
import com.bririro.app.di.appGraph
import com.bririro.app.ui.screens.movies.startedOn
import com.bririro.domain.model.AppTopLevelDestination
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.PlaybackHistory
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ProviderStandIn

@RunWith(RobolectricTestRunner::class)
class SeriesTest {
    private val server = ProviderStandIn().apply { start() }
    private val compose = createAndroidComposeRule<MainActivity>()

    // Harbor Lights gets a second version, and its first season's last episode was watched to the end.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(startedOn(AppTopLevelDestination.SERIES, server) { providerId ->
        runBlocking {
            val harbor = database.seriesDao().search(providerId, "Harbor Lights").first().single()
            database.seriesDao().insertAll(
                listOf(harbor.copy(logicalGroupId = "harbor"), harbor.copy(id = harbor.id + 1, logicalGroupId = "harbor", categoryName = "Dubbed")),
            )
            playbackHistoryRepository.recordPlayback(
                PlaybackHistory(20012, ContentType.SERIES_EPISODE, providerId, seriesId = harbor.id, resumePositionMs = 1_000, totalDurationMs = 1_000),
            )
        }
    }).around(compose)

    @After
    fun stopServer() = server.stop()

    @Test
    fun theDetailListsSeasonsAndEpisodesResumesAndRemembersTheVersion() {
        compose.awaitText("Drama Series (1)")
        compose.awaitText("Harbor Lights")
        compose.onAllNodesWithText("Harbor Lights")[0].performScrollTo().performClick()
        compose.awaitText("Resume S1 E2")
        compose.awaitText("3 unwatched")
        compose.awaitText("1. Arrival")
        compose.awaitText("2. The Storm")
        compose.onAllNodesWithText("Season 2")[0].performClick()
        compose.awaitText("1. New Tides")

        compose.onAllNodesWithText("Dubbed")[0].performScrollTo().performClick()
        val graph = compose.activity.appGraph
        compose.waitUntil(30_000) {
            // The choice is stored from the main thread's coroutine, which runs once its looper does.
            shadowOf(Looper.getMainLooper()).idle()
            runBlocking { graph.preferencesRepository.vodVariantSelections.first().values.singleOrNull() } != null
        }
        val providerId = runBlocking { graph.providerDao.getAllSync().first { it.isActive }.id }
        val chosen = runBlocking { graph.preferencesRepository.vodVariantSelections.first().getValue("$providerId:harbor") }
        assertEquals("Dubbed", runBlocking { graph.seriesRepository.getSeries(chosen) }?.categoryName)
        // The library now shows the chosen version of the group.
        val shown = runBlocking { graph.seriesRepository.getFreshPreview(providerId, 18).first() }.filter { it.logicalGroupId == "harbor" }
        assertEquals(listOf(chosen), shown.map { it.id })
    }
}
