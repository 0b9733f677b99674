/*
 * Covers three rules behind VOD and channel lists. It checks when a playback counts as finished
 * and leaves continue watching, and how series sharing a logical group collapse to one row. It
 * also checks how a real M3U sync merges channel names that differ only by a variant suffix. The
 * first test uses its own in-memory database; the sync test uses the app graph and a temporary
 * playlist file.
 */
package com.bririro.data.repository

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.bririro.app.BririRoApplication
import com.bririro.app.di.appGraph
import com.bririro.data.local.BririRoDatabase
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.util.SeriesPresentationSettings
import com.bririro.data.util.buildPresentedSeries
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.PlaybackHistory
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.Series
import com.bririro.domain.model.VodDuplicateHandlingMode
import com.bririro.domain.model.VodVariantPreferenceMode
import com.bririro.domain.usecase.ContinueWatchingScope
import com.bririro.domain.usecase.GetContinueWatchingUseCase
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VodRulesTest {
    @Test
    fun playingToTheEndLeavesContinueWatchingAndEachScopeKeepsItsTypes() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), BririRoDatabase::class.java).build()
        val history = PlaybackHistoryRepositoryImpl(db.playbackHistoryDao())
        val continueWatching = GetContinueWatchingUseCase(history)
        history.recordPlayback(PlaybackHistory(1, ContentType.MOVIE, 7, resumePositionMs = 500, totalDurationMs = 1_000, lastWatchedAt = 1))
        // 980 of 1 000 ms counts as finished. The record is kept, but its resume position is reset
        // to 0 and it drops out of continue watching.
        history.recordPlayback(PlaybackHistory(2, ContentType.MOVIE, 7, resumePositionMs = 980, totalDurationMs = 1_000, lastWatchedAt = 2))
        history.recordPlayback(PlaybackHistory(3, ContentType.SERIES_EPISODE, 7, seriesId = 9, resumePositionMs = 100, totalDurationMs = 1_000, lastWatchedAt = 3))
        // For provider 7, the MOVIES scope keeps only the unfinished movie 1, and SERIES keeps
        // only episode 3, so each scope filters by content type.
        assertEquals(listOf(1L), continueWatching(7, 20, ContinueWatchingScope.MOVIES).first().map { it.contentId })
        assertEquals(listOf(3L), continueWatching(7, 20, ContinueWatchingScope.SERIES).first().map { it.contentId })
        assertEquals(0L, history.getPlaybackHistory(7, ContentType.MOVIE, 2)?.resumePositionMs)
        db.close()
    }

    @Test
    fun versionsOfOneGroupCollapseToTheChosenOneUnlessAllAreShown() {
        val list = listOf(
            Series(1, "A", providerId = 7, logicalGroupId = "g"),
            Series(2, "B", providerId = 7),
            Series(3, "A (FR)", providerId = 7, logicalGroupId = "g"),
        )
        // The preference maps key "7:g" (provider 7, group "g") to id 3. SMART mode therefore
        // shows 3 in place of 1, ahead of 2, and hides 1.
        val settings = SeriesPresentationSettings(VodDuplicateHandlingMode.SMART, VodVariantPreferenceMode.BALANCED, mapOf("7:g" to 3L), emptyMap())
        assertEquals(listOf(3L, 2L), buildPresentedSeries(list, settings).map { it.id })
        // With no stored preference, BALANCED picks 1 from the group.
        assertEquals(listOf(1L, 2L), buildPresentedSeries(list, settings.copy(preferredVariants = emptyMap())).map { it.id })
        // SHOW_ALL ignores both the group and the preference and keeps every series in input
        // order.
        assertEquals(listOf(1L, 2L, 3L), buildPresentedSeries(list, settings.copy(duplicateHandlingMode = VodDuplicateHandlingMode.SHOW_ALL)).map { it.id })
    }

    @Test
    fun aSyncGroupsTheNamesThatShareACommonName() {
        val graph = ApplicationProvider.getApplicationContext<BririRoApplication>().appGraph
        val file = File.createTempFile("variants", ".m3u").apply {
            writeText("#EXTM3U\n#EXTINF:-1,Sport One HD\nhttp://a/1\n#EXTINF:-1,Sport One (Backup)\nhttp://a/2\n#EXTINF:-1,Sport Two\nhttp://a/3\n")
        }
        val id = runBlocking {
            // The sync runs inside the same blocking call as the insert, so the channels are in
            // the database before the page below is read.
            graph.providerDao.insert(ProviderEntity(name = "List", type = ProviderType.M3U, m3uUrl = "file://${file.absolutePath}")).also { graph.syncManager.syncProvider(it) }
        }
        // Grouped by default: the two versions of Sport One make one row, named by the common name with its variant.
        val channels = runBlocking { graph.channelRepository.getChannelsByCategoryPage(id, ChannelRepositoryImpl.ALL_CHANNELS_ID, 50).first() }
        // Sport One's two versions make one row holding one id in variantRawIds, and Sport Two
        // holds none. The row name joins the common name and its variant with " · ".
        assertEquals(listOf("Sport One · HD" to 1, "Sport Two" to 0), channels.map { it.name to it.variantRawIds.size })
    }
}
