/*
 * Exercises PreferencesRepository against the app's DataStore, which is emptied before every test.
 * The tests go through the setters and flows and, for the parsing rules, call the decode and
 * encode helpers directly. They show that stored lists are normalised, numeric settings are
 * clamped on write, and legacy keys are read as fallbacks until new values or a clear replace
 * them. Malformed stored text reads back as defaults.
 */
package com.bririro.data.preferences

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.domain.model.AppHomeDashboardShelf
import com.bririro.domain.model.AppLandingDestination
import com.bririro.domain.model.AppTopLevelDestination
import com.bririro.domain.model.DecoderMode
import com.bririro.domain.model.RemoteColorButton
import com.bririro.domain.model.RemoteShortcutAction
import com.bririro.domain.model.RemoteShortcutProfile
import com.bririro.domain.model.RemoteShortcutSelection
import com.bririro.domain.model.VodHttpProtocolMode
import com.bririro.domain.model.VodVariantObservation
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val repository = PreferencesRepository(context)

    /**
     * Empties the shared DataStore before each test, so values written elsewhere cannot change the
     * expected defaults.
     */
    @Before
    fun clear() = runBlocking<Unit> { context.dataStore.edit { it.clear() } }

    @Test
    fun settingsAreStoredAndReadBack() = runBlocking {
        repository.setAppTopLevelDestinations(listOf(AppTopLevelDestination.MOVIES, AppTopLevelDestination.HOME))
        repository.setAppLandingDestination(AppLandingDestination.MOVIES)
        repository.setPreferredVodVariant(7, "matrix", 70)
        repository.setPreferredVodVariant(8, "matrix", 80)
        repository.recordVodVariantSuccess(70, at = 5)

        // The saved order is not returned as written: MOVIES, HOME reads back as HOME, MOVIES, and
        // SETTINGS is added even though it was never saved.
        assertEquals(
            listOf(AppTopLevelDestination.HOME, AppTopLevelDestination.MOVIES, AppTopLevelDestination.SETTINGS),
            repository.appTopLevelDestinations.first(),
        )
        assertEquals(AppLandingDestination.MOVIES, repository.appLandingDestination.first())
        // Each selection is keyed by the first argument and the name joined with a colon. For
        // example, 7 and "matrix" give "7:matrix", and 8 with the same name keeps its own entry.
        assertEquals(mapOf("7:matrix" to 70L, "8:matrix" to 80L), repository.vodVariantSelections.first())
        // Recording a success with at = 5 stores lastSuccessfulAt = 5 under id 70, and the other
        // fields keep their defaults.
        assertEquals(mapOf(70L to VodVariantObservation(lastSuccessfulAt = 5)), repository.vodVariantObservations.first())
    }

    @Test
    fun categoryFiltersAreTrimmedAndUniqueIgnoringCase() = runBlocking {
        // Input is trimmed before it is stored, so "  News " is saved as "News". True means the
        // filter was added.
        assertTrue(repository.addLiveTvCategoryFilter("  News "))
        // A repeat is detected ignoring case, and blank input is refused. Both return false and
        // store nothing.
        assertFalse(repository.addLiveTvCategoryFilter("news"))
        assertFalse(repository.addLiveTvCategoryFilter("   "))
        assertTrue(repository.addLiveTvCategoryFilter("Sport"))
        assertEquals(listOf("News", "Sport"), repository.liveTvCategoryFilters.first())
        // Blanks are dropped and later case-insensitive repeats are removed, keeping the first
        // spelling and the original order. "A " and "b" go because "a" and "B" came first.
        assertEquals(listOf("a", "B"), repository.normalizeLiveTvCategoryFilters(listOf(" a", "", "B", "A ", "b")))
    }

    @Test
    fun settersClampToTheSupportedRange() = runBlocking {
        // Each setter receives a value outside its range, and the reads below show where it lands:
        // 9 streams become 4, 40 timeshift minutes become 30, and -5 minutes of padding become 0.
        repository.setMaxConcurrentStreams(9)
        repository.setPlayerTimeshiftDepthMinutes(40)
        repository.setRecordingPaddingBeforeMinutes(-5)
        // A height of 0 reads back as null rather than 0.
        repository.setPlayerWifiMaxVideoHeight(0)
        // The language code is trimmed and lower-cased.
        repository.setPreferredAudioLanguage(" AUTO ")
        repository.setPlayerPlaybackSpeed(3f)

        assertEquals(4, repository.maxConcurrentStreams.first())
        assertEquals(30, repository.playerTimeshiftDepthMinutes.first())
        assertEquals(0, repository.recordingPaddingBeforeMinutes.first())
        assertNull(repository.playerWifiMaxVideoHeight.first())
        assertEquals("auto", repository.preferredAudioLanguage.first())
        // Speed is kept as text. 3f is capped before writing, so the raw key holds "2.0".
        assertEquals("2.0", context.dataStore.data.first()[PreferencesKeys.PLAYER_PLAYBACK_SPEED])
    }

    @Test
    fun legacyKeysAreReadUntilReplaced() = runBlocking {
        context.dataStore.edit {
            // Only the legacy single decoder key is written here. The audio mode reads from it,
            // and it still does after the video mode gets its own value.
            it[PreferencesKeys.PLAYER_DECODER_MODE] = "SOFTWARE"
            it[PreferencesKeys.LEGACY_PLAYER_MOVIE_HTTP_PROTOCOL_MODE] = "AUTO"
            it[stringPreferencesKey("aspect_ratio_42")] = "16:9"
        }
        assertEquals(DecoderMode.SOFTWARE, repository.playerAudioDecoderMode.first())
        assertEquals(VodHttpProtocolMode.AUTO, repository.playerVodHttpProtocolMode.first())
        // A stored per-channel ratio is used when the passed flow gives null, but a non-null value
        // from the flow wins over it.
        assertEquals("16:9", repository.observeAspectRatioForChannel(42, flowOf(null)).first())
        assertEquals("4:3", repository.observeAspectRatioForChannel(42, flowOf("4:3")).first())

        repository.setPlayerVideoDecoderMode(DecoderMode.HARDWARE)
        repository.setPlayerVodHttpProtocolMode(VodHttpProtocolMode.COMPATIBILITY_HTTP1)
        // Clearing recent data also removes the per-channel aspect ratio, as the final null read
        // shows.
        repository.clearAllRecentData()
        assertEquals(DecoderMode.HARDWARE, repository.playerVideoDecoderMode.first())
        assertEquals(DecoderMode.SOFTWARE, repository.playerAudioDecoderMode.first())
        // Once the new protocol mode is set and recent data cleared, the legacy key no longer
        // exists in the store.
        assertNull(context.dataStore.data.first()[PreferencesKeys.LEGACY_PLAYER_MOVIE_HTTP_PROTOCOL_MODE])
        assertNull(repository.observeAspectRatioForChannel(42, flowOf(null)).first())
    }

    @Test
    fun malformedStoredValuesReadAsDefaults() {
        // Unparseable JSON gives an empty map. In valid JSON, only the entries whose key or value
        // is not a number are skipped, so "1":30 survives.
        assertEquals(emptyMap<Long, Int>(), repository.decodeEpgTimeShifts("{not json"))
        assertEquals(mapOf(1L to 30), repository.decodeEpgTimeShifts("""{"1":30,"x":5,"2":"late"}"""))
        assertEquals(emptyMap<Long, VodVariantObservation>(), repository.decodeVodVariantObservations("[]"))
        // An unknown name falls back to the default order. For shelves, null means the default
        // order, while an empty string means a deliberately empty list.
        assertEquals(AppTopLevelDestination.defaultOrder, repository.decodeAppTopLevelDestinations("BOGUS"))
        assertEquals(AppHomeDashboardShelf.defaultOrder, repository.decodeAppHomeDashboardShelves(null))
        assertEquals(emptyList<AppHomeDashboardShelf>(), repository.decodeAppHomeDashboardShelves(""))
    }

    @Test
    fun vodObservationsKeepOnlyTheMostRecent() {
        // Success at the id and failure at 400 minus the id make each entry's latest event max(id,
        // 400 - id). For example, id 1 gives 399 and id 301 gives 301.
        val observations = (1L..301L).associateWith { VodVariantObservation(lastSuccessfulAt = it, lastFailedAt = 400 - it) }
        val kept = repository.decodeVodVariantObservations(repository.encodeVodVariantObservations(observations))
        // The round trip trims 301 entries to 300, dropping by recency.
        assertEquals(300, kept.size)
        // 200 is the least recent: its latest event is at 200 for both success and failure.
        assertFalse(200L in kept)
    }

    @Test
    fun remoteShortcutsFallBackFromProfileToGlobalToBuiltIn() = runBlocking {
        val browse = RemoteShortcutProfile.BROWSE
        // RED is set only on BROWSE and GREEN only on GLOBAL, so BROWSE/GREEN can only come from
        // the global layer.
        repository.setRemoteShortcutSelection(browse, RemoteColorButton.RED, RemoteShortcutSelection.Action(RemoteShortcutAction.HIDE_CATEGORY))
        repository.setRemoteShortcutSelection(
            RemoteShortcutProfile.GLOBAL,
            RemoteColorButton.GREEN,
            RemoteShortcutSelection.Action(RemoteShortcutAction.NEXT_CHANNEL),
        )
        var prefs = repository.remoteShortcutPreferences.first()
        assertEquals(RemoteShortcutAction.HIDE_CATEGORY, prefs.resolvedAction(browse, RemoteColorButton.RED))
        assertEquals(RemoteShortcutAction.NEXT_CHANNEL, prefs.resolvedAction(browse, RemoteColorButton.GREEN))

        // Default removes the profile's RED entry. With no global RED either, the built-in
        // TOGGLE_FAVORITE applies.
        repository.setRemoteShortcutSelection(browse, RemoteColorButton.RED, RemoteShortcutSelection.Default)
        prefs = repository.remoteShortcutPreferences.first()
        assertEquals(RemoteShortcutAction.TOGGLE_FAVORITE, prefs.resolvedAction(browse, RemoteColorButton.RED))
    }
}
