/*
 * Plain JVM tests of two dashboard rules, run without Robolectric: the recent-channels filter
 * under parental control, and ContinueWatchingProgram.forShelf feeding combineContentShelves,
 * which splits history into the general and the series shelves.
 */
package com.bririro.app.ui.screens.dashboard

import com.bririro.domain.model.Channel
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.PlaybackHistory
import com.bririro.domain.usecase.ContinueWatchingResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class DashboardRulesTest {
    @Test
    fun recentChannelsLeaveAdultAndProtectedChannelsOutOnceParentalControlIsOn() = runBlocking {
        val channels = listOf(Channel(1, "Open"), Channel(2, "Adult", isAdult = true), Channel(3, "Locked", isUserProtected = true))
        // With 0 as the second argument the list comes back as given; with 1 both the isAdult and
        // the isUserProtected channels drop out, leaving "Open".
        assertEquals(channels, RecentChannelsAdultFilter()(channels, 0))
        assertEquals(listOf("Open"), RecentChannelsAdultFilter()(channels, 1).map { it.name })
    }

    @Test
    fun anEpisodeStandsForItsSeriesOnceAndFillsTheSeriesShapeOfTheShelf() = runBlocking {
        val newer = PlaybackHistory(21, ContentType.SERIES_EPISODE, 1, "Two", seriesId = 7)
        val movie = PlaybackHistory(7, ContentType.MOVIE, 1, "Movie")
        val older = PlaybackHistory(20, ContentType.SERIES_EPISODE, 1, "One", seriesId = 7)
        // History is given newest first. Episodes 21 and 20 share seriesId 7, so only the newer
        // "Two" stays, now carrying contentId 7, the series id; the movie keeps its own id 7.
        val items = (ContinueWatchingProgram.forShelf(ContinueWatchingResult.Items(listOf(newer, movie, older))) as ContinueWatchingResult.Items).items
        assertEquals(listOf(7L to "Two", 7L to "Movie"), items.map { it.contentId to it.title })

        // Only the Continue Watching shelf is filled; the other four inputs are empty.
        val shelves = combineContentShelves(emptyList(), emptyList(), ContinueWatchingShelf(items), emptyList(), emptyList())
        assertEquals(items, shelves.continueWatching)
        // The series shelf keeps only the entry that stands for a series, "Two", and leaves the
        // movie out.
        assertEquals(listOf("Two"), shelves.continueWatchingSeries.map { it.title })
    }
}
