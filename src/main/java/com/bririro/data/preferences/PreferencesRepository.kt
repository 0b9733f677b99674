/*
 * Keeps the app's user settings in one Preferences DataStore named user_preferences and exposes
 * each setting as a Flow together with a suspend setter. Reads start from the shared data flow,
 * mostly through map with a default for an absent key. Writes go through the private edit helper,
 * which runs each DataStore edit on the IO dispatcher. Lists and sets are stored as comma- or
 * newline-joined strings, and maps as JSON object strings that the decode helpers at the end turn
 * back into Kotlin maps, dropping what does not parse. Read-modify-write setters decode, merge and
 * re-encode inside one edit block, so each one updates the value that the same transaction read.
 */
package com.bririro.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.bririro.domain.model.AppHomeDashboardShelf
import com.bririro.domain.model.AppLandingDestination
import com.bririro.domain.model.AppTimeFormat
import com.bririro.domain.model.AppTopLevelDestination
import com.bririro.domain.model.AudioOutputPreference
import com.bririro.domain.model.CategorySortMode
import com.bririro.domain.model.ChannelNumberingMode
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.DecoderMode
import com.bririro.domain.model.ExternalPlaybackMode
import com.bririro.domain.model.GroupedChannelLabelMode
import com.bririro.domain.model.LiveChannelGroupingMode
import com.bririro.domain.model.LiveChannelObservedQuality
import com.bririro.domain.model.LiveStreamFormatMode
import com.bririro.domain.model.LiveVariantPreferenceMode
import com.bririro.domain.model.PlaybackBufferMode
import com.bririro.domain.model.PlayerSurfaceMode
import com.bririro.domain.model.RemoteColorButton
import com.bririro.domain.model.RemoteShortcutPreferences
import com.bririro.domain.model.RemoteShortcutProfile
import com.bririro.domain.model.RemoteShortcutSelection
import com.bririro.domain.model.TimeshiftBackendPreference
import com.bririro.domain.model.VodDuplicateHandlingMode
import com.bririro.domain.model.VodHttpProtocolMode
import com.bririro.domain.model.VodVariantObservation
import com.bririro.domain.model.VodVariantPreferenceMode
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The preferencesDataStore delegate hands back the same DataStore instance on every access to this
 * property, and every read and edit in the repository goes through it.
 */
@Singleton
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "user_preferences")

/**
 * Supported values pass through unchanged; any other value goes to the option whose range holds
 * it, and a value exactly halfway goes to the lower option. For example, 7 gives 0, 8 gives 15, 22
 * gives 15, 23 gives 30, 75 gives 60 and 76 gives 90. Any negative value gives 0, and anything
 * above 105, up to Int.MAX_VALUE, gives 120.
 */
internal fun sanitizePlaybackTimerMinutes(minutes: Int): Int {
    return when (minutes) {
        0, 15, 30, 45, 60, 90, 120 -> minutes
        // Other values snap to the nearest supported option.
        in Int.MIN_VALUE..7 -> 0
        in 8..22 -> 15
        in 23..37 -> 30
        in 38..52 -> 45
        in 53..75 -> 60
        in 76..105 -> 90
        else -> 120
    }
}

/**
 * Compares the stored string with the enum names exactly and with case. Null, an unknown name or a
 * name in different case all give AUTO, so an unreadable value never throws the way valueOf would.
 */
fun parsePlaybackBufferModePreference(saved: String?): PlaybackBufferMode {
    return saved
        ?.let { storedValue ->
            PlaybackBufferMode.entries.firstOrNull { it.name == storedValue }
        }
        ?: PlaybackBufferMode.AUTO
}

/**
 * Tries saved first and falls back to legacySaved only when saved is null or names no constant.
 * For example, saved "X" with a valid legacy name returns the legacy mode. When neither one
 * matches, the result is AUTO.
 */
fun parseDecoderModePreference(
    saved: String?,
    legacySaved: String? = null
): DecoderMode {
    return saved
        ?.let { storedValue ->
            DecoderMode.entries.firstOrNull { it.name == storedValue }
        }
        ?: legacySaved
            ?.let { storedValue ->
                DecoderMode.entries.firstOrNull { it.name == storedValue }
            }
        ?: DecoderMode.AUTO
}

/**
 * Uses the same exact-name match as the parsers above, but the default for null or an unknown name
 * is AUTOMATIC.
 */
fun parseTimeshiftBackendPreference(saved: String?): TimeshiftBackendPreference {
    return saved
        ?.let { storedValue ->
            TimeshiftBackendPreference.entries.firstOrNull { it.name == storedValue }
        }
        ?: TimeshiftBackendPreference.AUTOMATIC
}

/**
 * Injected as a single instance. The flows built here with map or flow are cold, so each collector
 * runs its own collection of the store.
 */
@Singleton
class PreferencesRepository @Inject constructor(val context: Context) {

    /**
     * These strings are the names the data is stored under on disk. Renaming one leaves the values
     * already saved under the old name unread. A key's value type must also stay the same for a
     * given name, because a key of a different type would not match the stored entry.
     */
    object PreferencesKeys {
        val APP_HOME_DASHBOARD_SHELVES = stringPreferencesKey("app_home_dashboard_shelves")
        val APP_LANDING_DESTINATION = stringPreferencesKey("app_landing_destination")
        val APP_LANGUAGE = stringPreferencesKey("app_language")
        val APP_TIME_FORMAT = stringPreferencesKey("app_time_format")
        val APP_TOP_LEVEL_DESTINATIONS = stringPreferencesKey("app_top_level_destinations")
        val DEFAULT_CATEGORY_ID = longPreferencesKey("default_category_id")
        val DEFAULT_VIEW_MODE = stringPreferencesKey("default_view_mode")
        val DOWNLOAD_TREE_URI = stringPreferencesKey("download_tree_uri")
        val EPG_TIME_SHIFT_BY_PROVIDER = stringPreferencesKey("epg_time_shift_by_provider")
        val GROUPED_CHANNEL_LABEL_MODE = stringPreferencesKey("grouped_channel_label_mode")
        val GUIDE_ANCHOR_TIME = longPreferencesKey("guide_anchor_time")
        val GUIDE_CHANNEL_MODE = stringPreferencesKey("guide_channel_mode")
        val GUIDE_DEFAULT_CATEGORY_ID = longPreferencesKey("guide_default_category_id")
        val GUIDE_DENSITY = stringPreferencesKey("guide_density")
        /**
         * Stored under an Int key even though the guide reads it as a Boolean flow, so every write
         * to this name must store an Int.
         */
        val GUIDE_FAVORITES_ONLY = intPreferencesKey("guide_favorites_only")
        val GUIDE_SCHEDULED_ONLY = intPreferencesKey("guide_scheduled_only")
        val HIDDEN_LIVE_CHANNEL_IDS = stringPreferencesKey("hidden_live_channel_ids")
        val HIDE_DECORATIVE_LIVE_ROWS = booleanPreferencesKey("hide_decorative_live_rows")
        val LAST_ACTIVE_PROVIDER_ID = longPreferencesKey("last_active_provider_id")
        val LEGACY_PARENTAL_PIN = stringPreferencesKey("legacy_parental_pin")
        val LEGACY_PLAYER_MOVIE_HTTP_PROTOCOL_MODE = stringPreferencesKey("legacy_player_movie_http_protocol_mode")
        val LIVE_CHANNEL_GROUPING_MODE = stringPreferencesKey("live_channel_grouping_mode")
        val LIVE_CHANNEL_NUMBERING_MODE = stringPreferencesKey("live_channel_numbering_mode")
        val LIVE_TV_CATEGORY_FILTERS = stringPreferencesKey("live_tv_category_filters")
        val LIVE_TV_CHANNEL_MODE = stringPreferencesKey("live_tv_channel_mode")
        val LIVE_TV_QUICK_FILTER_VISIBILITY = stringPreferencesKey("live_tv_quick_filter_visibility")
        val LIVE_VARIANT_OBSERVATIONS = stringPreferencesKey("live_variant_observations")
        val LIVE_VARIANT_PREFERENCE_MODE = stringPreferencesKey("live_variant_preference_mode")
        val LIVE_VARIANT_SELECTIONS = stringPreferencesKey("live_variant_selections")
        val MAX_CONCURRENT_STREAMS = intPreferencesKey("max_concurrent_streams")
        val MULTIVIEW_CENTER_TWO_SLOT_LAYOUT = booleanPreferencesKey("multiview_center_two_slot_layout")
        val MULTIVIEW_PERFORMANCE_MODE = stringPreferencesKey("multiview_performance_mode")
        /**
         * Holds three keys, multiview_preset_1 to multiview_preset_3, in a list indexed 0..2.
         * Index 0 maps to multiview_preset_1, and an index outside 0..2 throws
         * IndexOutOfBoundsException.
         */
        val MULTIVIEW_PRESETS = (1..3).map { stringPreferencesKey("multiview_preset_$it") }
        val MULTIVIEW_RESPECT_PROVIDER_CONNECTION_LIMIT = booleanPreferencesKey("multiview_respect_provider_connection_limit")
        val PARENTAL_CONTROL_LEVEL = intPreferencesKey("parental_control_level")
        val PARENTAL_PIN_HASH = stringPreferencesKey("parental_pin_hash")
        val PARENTAL_PIN_SALT = stringPreferencesKey("parental_pin_salt")
        val PARENTAL_V2_MIGRATED = booleanPreferencesKey("parental_v2_migrated")
        val PLAYER_AUDIO_DECODER_MODE = stringPreferencesKey("player_audio_decoder_mode")
        val PLAYER_AUDIO_OUTPUT_PREFERENCE = stringPreferencesKey("player_audio_output_preference")
        val PLAYER_AUDIO_VIDEO_SYNC_ENABLED = booleanPreferencesKey("player_audio_video_sync_enabled")
        val PLAYER_AUDIO_VIDEO_OFFSET_MS = intPreferencesKey("player_audio_video_offset_ms")
        val PLAYER_CONTROLS_TIMEOUT_SECONDS = intPreferencesKey("player_controls_timeout_seconds")
        val PLAYER_DIAGNOSTICS_TIMEOUT_SECONDS = intPreferencesKey("player_diagnostics_timeout_seconds")
        val PLAYER_EXTERNAL_PLAYBACK_MODE = stringPreferencesKey("player_external_playback_mode")
        val PLAYER_LIVE_OVERLAY_TIMEOUT_SECONDS = intPreferencesKey("player_live_overlay_timeout_seconds")
        val PLAYER_DECODER_MODE = stringPreferencesKey("player_decoder_mode")
        val PLAYER_ETHERNET_MAX_VIDEO_HEIGHT = intPreferencesKey("player_ethernet_max_video_height")
        val PLAYER_FAST_RETRY_ON_TRANSIENT_FAILURES = booleanPreferencesKey("player_fast_retry_on_transient_failures")
        val PLAYER_LIVE_STREAM_FORMAT_MODE = stringPreferencesKey("player_live_stream_format_mode")
        val PLAYER_LIVE_TRANSLATION_ENABLED = booleanPreferencesKey("player_live_translation_enabled")
        val PLAYER_LIVE_TRANSLATION_ENDPOINT = stringPreferencesKey("player_live_translation_endpoint")
        val PLAYER_MEDIA_SESSION_ENABLED = booleanPreferencesKey("player_media_session_enabled")
        val PLAYER_MUTED = booleanPreferencesKey("player_muted")
        val PLAYER_NOTICE_TIMEOUT_SECONDS = intPreferencesKey("player_notice_timeout_seconds")
        val PLAYER_PLAYBACK_BUFFER_MODE = stringPreferencesKey("player_playback_buffer_mode")
        val PLAYER_PLAYBACK_SPEED = stringPreferencesKey("player_playback_speed")
        val PLAYER_SUBTITLE_BACKGROUND_COLOR = intPreferencesKey("player_subtitle_background_color")
        val PLAYER_SUBTITLE_TEXT_COLOR = intPreferencesKey("player_subtitle_text_color")
        val PLAYER_SUBTITLE_TEXT_SCALE = stringPreferencesKey("player_subtitle_text_scale")
        val PLAYER_SURFACE_MODE = stringPreferencesKey("player_surface_mode")
        val PLAYER_TIMESHIFT_BACKEND = stringPreferencesKey("player_timeshift_backend")
        val PLAYER_TIMESHIFT_DEPTH_MINUTES = intPreferencesKey("player_timeshift_depth_minutes")
        val PLAYER_TIMESHIFT_ENABLED = booleanPreferencesKey("player_timeshift_enabled")
        val PLAYER_VIDEO_DECODER_MODE = stringPreferencesKey("player_video_decoder_mode")
        val PLAYER_VOD_HTTP_PROTOCOL_MODE = stringPreferencesKey("player_vod_http_protocol_mode")
        val PLAYER_WIFI_MAX_VIDEO_HEIGHT = intPreferencesKey("player_wifi_max_video_height")
        val PREFERRED_AUDIO_LANGUAGE = stringPreferencesKey("preferred_audio_language")
        val PREVENT_STANDBY_DURING_PLAYBACK = booleanPreferencesKey("prevent_standby_during_playback")
        val PROMOTED_LIVE_GROUP_IDS = stringPreferencesKey("promoted_live_group_ids")
        val RECENT_SEARCH_QUERIES = stringPreferencesKey("recent_search_queries")
        val RECORDING_PADDING_AFTER_MINUTES = intPreferencesKey("recording_padding_after_minutes")
        val RECORDING_PADDING_BEFORE_MINUTES = intPreferencesKey("recording_padding_before_minutes")
        val RECORDING_WIFI_ONLY = booleanPreferencesKey("recording_wifi_only")
        val SHOW_ALL_CHANNELS_CATEGORY = booleanPreferencesKey("show_all_channels_category")
        val SHOW_FAVORITES_CATEGORY = booleanPreferencesKey("show_favorites_category")
        val SHOW_LIVE_SOURCE_SWITCHER = booleanPreferencesKey("show_live_source_switcher")
        val SHOW_RECENT_CHANNELS_CATEGORY = booleanPreferencesKey("show_recent_channels_category")
        val VOD_DUPLICATE_HANDLING_MODE = stringPreferencesKey("vod_duplicate_handling_mode")
        val VOD_INFINITE_SCROLL = booleanPreferencesKey("vod_infinite_scroll")
        val VOD_VARIANT_OBSERVATIONS = stringPreferencesKey("vod_variant_observations")
        val VOD_VARIANT_PREFERENCE_MODE = stringPreferencesKey("vod_variant_preference_mode")
        val VOD_VARIANT_SELECTIONS = stringPreferencesKey("vod_variant_selections")
        val VOD_VIEW_MODE = stringPreferencesKey("vod_view_mode")
        val XTREAM_TEXT_CLASSIFICATION = booleanPreferencesKey("xtream_text_classification")
        val XTREAM_TEXT_IMPORT_GENERATION = longPreferencesKey("xtream_text_import_generation")

        /**
         * Builds a key on each call from the id, so every channel has its own stored offset.
         */
        fun audioVideoOffset(channelId: Long) = intPreferencesKey("audio_video_offset_$channelId")
        /**
         * The type name is lowercased inside the key. For example, provider 7 and a type named
         * LIVE give hidden_category_ids_7_live, so each provider and type pair keeps its own set.
         */
        fun hiddenCategoryIds(providerId: Long, type: ContentType) =
            stringPreferencesKey("hidden_category_ids_${providerId}_${type.name.lowercase()}")
        fun pinnedLiveCategoryIds(providerId: Long) = stringPreferencesKey("pinned_live_category_ids_$providerId")
        fun lastLiveCategoryId(providerId: Long) = longPreferencesKey("last_live_category_id_$providerId")
        fun categorySortMode(providerId: Long, type: ContentType) =
            stringPreferencesKey("category_sort_mode_${providerId}_${type.name.lowercase()}")
    }

    /**
     * Every read in the class starts from this flow, which emits the whole Preferences snapshot
     * again after each edit. A flow mapped from it therefore re-emits even when its own key did
     * not change.
     */
    private val data: Flow<Preferences> = context.dataStore.data

    // DataStore runs the transform in the caller's context; off the main thread, no edit waits for it.
    private suspend fun edit(transform: suspend (MutablePreferences) -> Unit) {
        // edit suspends until the transform has run and the new snapshot is written. This is why
        // addLiveTvCategoryFilter and bumpXtreamTextImportGeneration can read a variable set
        // inside the transform once edit returns. If the transform throws, the exception reaches
        // the caller and nothing is written.
        withContext(Dispatchers.IO) { context.dataStore.edit(transform) }
    }

    /** Stores [value] under [key]; null removes it, so the default applies again. */
    suspend fun <T> setPreference(key: Preferences.Key<T>, value: T?) = edit { if (value == null) it.remove(key) else it[key] = value }

    // App
    val appLandingDestination: Flow<AppLandingDestination> = AppLandingDestinationFlow(data)
    val appLanguage: Flow<String> = AppLanguageFlow(data)
    val appTimeFormat: Flow<AppTimeFormat> = TimeFormatFlow(data)
    val appTopLevelDestinations: Flow<List<AppTopLevelDestination>> = TopLevelDestinationsFlow(data, this)
    val homeDashboardShelves: Flow<List<AppHomeDashboardShelf>> = HomeDashboardShelvesFlow(data, this)

    /**
     * Stores the constant's name string, not its ordinal.
     */
    suspend fun setAppLandingDestination(destination: AppLandingDestination) =
        edit { it[PreferencesKeys.APP_LANDING_DESTINATION] = destination.name }

    /**
     * Writes the names comma-joined in list order. When read back through
     * decodeAppTopLevelDestinations, unknown names and repeats are dropped. An empty list is
     * stored as "", which reads back as defaultOrder rather than as no tabs.
     */
    suspend fun setAppTopLevelDestinations(destinations: List<AppTopLevelDestination>) =
        edit { it[PreferencesKeys.APP_TOP_LEVEL_DESTINATIONS] = destinations.joinToString(",") { d -> d.name } }

    // Live TV
    val channelNumberingMode: Flow<ChannelNumberingMode> = ChannelNumberingModeFlow(data)
    val liveChannelGroupingMode: Flow<LiveChannelGroupingMode> = LiveChannelGroupingModeFlow(data)
    val groupedChannelLabelMode: Flow<GroupedChannelLabelMode> = GroupedChannelLabelModeFlow(data)
    val liveTvChannelMode: Flow<String?> = LiveTvChannelModeFlow(data)
    val liveTvQuickFilterVisibility: Flow<String?> = LiveTvQuickFilterVisibilityFlow(data)
    val liveTvCategoryFilters: Flow<List<String>> = LiveTvCategoryFiltersFlow(data, this)
    val showFavoritesCategory: Flow<Boolean> = ShowFavoritesCategoryFlow(data)
    val showAllChannelsCategory: Flow<Boolean> = ShowAllChannelsCategoryFlow(data)
    val showRecentChannelsCategory: Flow<Boolean> = ShowRecentChannelsCategoryFlow(data)
    val showLiveSourceSwitcher: Flow<Boolean> = flow { data.collect(LiveSourceSwitcherCollector(this)) }
    val hideDecorativeLiveRows: Flow<Boolean> = HideDecorativeLiveRowsFlow(data)
    val defaultCategoryId: Flow<Long?> = DefaultCategoryIdFlow(data)
    val liveVariantPreferenceMode: Flow<LiveVariantPreferenceMode> = LiveVariantPreferenceModeFlow(data)
    /** The variant picked in each logical channel group: logical group id to the picked channel's raw id. */
    val liveVariantSelections: Flow<Map<String, Long>> =
        flow { data.collect(LiveVariantSelectionsCollector(this, this@PreferencesRepository)) }
    val liveVariantObservations: Flow<Map<Long, LiveChannelObservedQuality>> = LiveVariantObservationsFlow(data, this)

    /** A logical group id names its provider already. */
    suspend fun setPreferredLiveVariant(logicalGroupId: String, rawId: Long) = edit { prefs ->
        val selections = decodeLiveVariantSelections(prefs[PreferencesKeys.LIVE_VARIANT_SELECTIONS]) + (logicalGroupId to rawId)
        // Decodes the current JSON map, adds or replaces the entry for logicalGroupId, and writes
        // the whole map back. For example, {"g1":5} plus (g2, 9) stores {"g1":5,"g2":9}. If the
        // stored text does not parse, it decodes as empty, so this write keeps only the new entry.
        prefs[PreferencesKeys.LIVE_VARIANT_SELECTIONS] = JSONObject(selections).toString()
    }

    /**
     * Replaces any earlier observation of rawId with the given videoHeight and the current
     * wall-clock time in milliseconds.
     */
    suspend fun recordLiveVariantObservation(rawId: Long, videoHeight: Int) = edit { prefs ->
        val observations = decodeLiveVariantObservations(prefs[PreferencesKeys.LIVE_VARIANT_OBSERVATIONS]) +
            (rawId to LiveChannelObservedQuality(videoHeight, System.currentTimeMillis()))
        // Ids become string keys because JSON object keys are strings. Each value is a nested
        // object whose field names are the ones decodeLiveVariantObservations reads back.
        prefs[PreferencesKeys.LIVE_VARIANT_OBSERVATIONS] = JSONObject(
            observations.entries.associate { (id, seen) -> id.toString() to JSONObject().put("videoHeight", seen.videoHeight).put("observedAt", seen.observedAt) },
        ).toString()
    }
    /**
     * Reads 1 while no level has been stored.
     */
    val parentalControlLevel: Flow<Int> = data.map { it[PreferencesKeys.PARENTAL_CONTROL_LEVEL] ?: 1 }

    /**
     * Splits on commas and skips pieces that are not numbers. A missing key or "" gives an empty
     * set, and "4,x,9" gives {4, 9}.
     */
    val hiddenLiveChannelIds: Flow<Set<Long>> = data.map { prefs ->
        prefs[PreferencesKeys.HIDDEN_LIVE_CHANNEL_IDS]?.split(",")?.mapNotNull { it.toLongOrNull() }?.toSet().orEmpty()
    }

    /**
     * Appends the id to the comma list, dropping blank pieces and then repeats, so hiding the same
     * channel twice stores it once. Pieces already stored are kept as text even when they are not
     * numbers.
     */
    suspend fun hideLiveChannel(channelId: Long) = edit { prefs ->
        val hidden = prefs[PreferencesKeys.HIDDEN_LIVE_CHANNEL_IDS]?.split(",").orEmpty().filter { it.isNotBlank() }
        prefs[PreferencesKeys.HIDDEN_LIVE_CHANNEL_IDS] = (hidden + channelId.toString()).distinct().joinToString(",")
    }

    fun getPromotedLiveGroupIds(): Flow<Set<Long>> = PromotedLiveGroupIdsFlow(data)

    /**
     * Parses the same way as hiddenLiveChannelIds, but reads the key for this provider and content
     * type only, so a category hidden under one type stays visible under another.
     */
    fun getHiddenCategoryIds(providerId: Long, type: ContentType): Flow<Set<Long>> = data.map { prefs ->
        prefs[PreferencesKeys.hiddenCategoryIds(providerId, type)]
            ?.split(",")
            ?.mapNotNull { it.toLongOrNull() }
            ?.toSet()
            .orEmpty()
    }

    /**
     * Passes the raw stored string, or null when nothing is stored, to
     * CategorySortMode.fromStorage, which chooses the result for both cases.
     */
    fun getCategorySortMode(providerId: Long, type: ContentType): Flow<CategorySortMode> =
        data.map { CategorySortMode.fromStorage(it[PreferencesKeys.categorySortMode(providerId, type)]) }

    /** False when the trimmed filter is blank or already saved in any letter case. */
    suspend fun addLiveTvCategoryFilter(filter: String): Boolean {
        val normalized = filter.trim()
        // Set inside the transform and returned only after edit has finished writing, so it
        // reflects this transaction.
        var added = false
        edit { prefs ->
            val current = normalizeLiveTvCategoryFilters(prefs[PreferencesKeys.LIVE_TV_CATEGORY_FILTERS]?.split('\n').orEmpty())
            // Compares without case against the list that was already normalized. For example,
            // with "News" saved, " news " trims to "news", matches, and leaves the stored value
            // untouched.
            added = normalized.isNotBlank() && current.none { it.equals(normalized, ignoreCase = true) }
            // Rewrites the whole list joined by newlines, so every add also stores the existing
            // entries trimmed, with blanks removed and only the first spelling of case-insensitive
            // repeats kept.
            if (added) prefs[PreferencesKeys.LIVE_TV_CATEGORY_FILTERS] = (current + normalized).joinToString("\n")
        }
        return added
    }

    suspend fun setShowFavoritesCategory(enabled: Boolean) = edit { it.setShowFavoritesCategory(enabled) }
    suspend fun setShowAllChannelsCategory(enabled: Boolean) = edit { it.setShowAllChannelsCategory(enabled) }
    suspend fun setShowRecentChannelsCategory(enabled: Boolean) = edit { it.setShowRecentChannelsCategory(enabled) }
    suspend fun setShowLiveSourceSwitcher(enabled: Boolean) = edit { it.setShowLiveSourceSwitcher(enabled) }
    suspend fun setPromotedLiveGroupIds(groupIds: Set<Long>) = edit { it.setPromotedLiveGroupIds(groupIds) }
    suspend fun setLiveVariantPreferenceMode(mode: LiveVariantPreferenceMode) = edit(setLiveVariantPreferenceModeEdit(mode))
    /**
     * Overwrites any earlier provider id; no setter here removes the key.
     */
    suspend fun setLastActiveProviderId(providerId: Long) = edit { it[PreferencesKeys.LAST_ACTIVE_PROVIDER_ID] = providerId }
    suspend fun setParentalControlLevel(level: Int) = edit(setParentalControlLevelEdit(level))
    suspend fun setParentalPin(hash: String, saltBase64: String) = edit(setParentalPinEdit(hash, saltBase64))

    /** The stored PIN hash and its salt; both null while no PIN is set. */
    suspend fun getParentalPin(): Pair<String?, String?> =
        data.first().let { it[PreferencesKeys.PARENTAL_PIN_HASH] to it[PreferencesKeys.PARENTAL_PIN_SALT] }

    /** Per provider: the live categories pinned to the top, and the last live category opened. */
    fun getPinnedLiveCategoryIds(providerId: Long): Flow<Set<Long>> = data.map { prefs ->
        prefs[PreferencesKeys.pinnedLiveCategoryIds(providerId)]?.split(",")?.mapNotNull { it.toLongOrNull() }?.toSet().orEmpty()
    }

    /**
     * Replaces the stored set with a comma list in the set's iteration order. An empty set stores
     * "", which reads back as an empty set through getPinnedLiveCategoryIds.
     */
    suspend fun setPinnedLiveCategoryIds(providerId: Long, ids: Set<Long>) =
        edit { it[PreferencesKeys.pinnedLiveCategoryIds(providerId)] = ids.joinToString(",") }

    /**
     * Emits null until a category has been saved for this provider.
     */
    fun getLastLiveCategoryId(providerId: Long): Flow<Long?> = data.map { it[PreferencesKeys.lastLiveCategoryId(providerId)] }

    suspend fun setLastLiveCategoryId(providerId: Long, categoryId: Long) =
        edit { it[PreferencesKeys.lastLiveCategoryId(providerId)] = categoryId }

    suspend fun setDefaultCategoryId(categoryId: Long) = edit { it[PreferencesKeys.DEFAULT_CATEGORY_ID] = categoryId }

    /**
     * Replaces rather than merges the hidden set for this provider and type; an empty set stores
     * "" and reads back empty.
     */
    suspend fun setHiddenCategoryIds(providerId: Long, type: ContentType, ids: Set<Long>) =
        edit { it[PreferencesKeys.hiddenCategoryIds(providerId, type)] = ids.joinToString(",") }
    suspend fun clearAllRecentData() = edit { it.clearAllRecentData() }
    suspend fun clearDefaultViewMode() = edit { it.clearDefaultViewMode() }
    suspend fun clearLegacyRecentSearchQueries() = edit { it.clearLegacyRecentSearchQueries() }

    // VOD
    val vodViewMode: Flow<String?> = flow {
        data.collect(VodViewModeCollector(this))
    }
    val vodInfiniteScroll: Flow<Boolean> = flow { data.collect(VodInfiniteScrollCollector(this)) }
    val vodDuplicateHandlingMode: Flow<VodDuplicateHandlingMode> = VodDuplicateHandlingModeFlow(data)
    val vodVariantPreferenceMode: Flow<VodVariantPreferenceMode> = VodVariantPreferenceModeFlow(data)
    val vodVariantSelections: Flow<Map<String, Long>> = VodVariantSelectionsFlow(data, this)
    val vodVariantObservations: Flow<Map<Long, VodVariantObservation>> = VodVariantObservationsFlow(data, this)

    /** Keyed by provider and logical group, so the same group id on two providers keeps two choices. */
    suspend fun setPreferredVodVariant(providerId: Long, logicalGroupId: String, rawId: Long) = edit { prefs ->
        val selections = decodeVodVariantSelections(prefs[PreferencesKeys.VOD_VARIANT_SELECTIONS])
        // Uses a composite key: provider 3 and group "abc" give "3:abc". A second pick for the
        // same pair overwrites the first.
        prefs[PreferencesKeys.VOD_VARIANT_SELECTIONS] =
            encodeVodVariantSelections(selections + ("$providerId:$logicalGroupId" to rawId))
    }

    /**
     * Starts from a VodVariantObservation built with its defaults when rawId has not been seen
     * before, then changes only lastSuccessfulAt, so any earlier failure time is kept. The at
     * parameter lets the caller supply the time; it defaults to now.
     */
    suspend fun recordVodVariantSuccess(rawId: Long, at: Long = System.currentTimeMillis()) = edit { prefs ->
        val observations = decodeVodVariantObservations(prefs[PreferencesKeys.VOD_VARIANT_OBSERVATIONS])
        val updated = (observations[rawId] ?: VodVariantObservation()).copy(lastSuccessfulAt = at)
        // encodeVodVariantObservations keeps at most 300 entries, in the order set by
        // EncodeVodVariantObservationsComparator. Recording one entry can therefore push another
        // entry out of storage.
        prefs[PreferencesKeys.VOD_VARIANT_OBSERVATIONS] = encodeVodVariantObservations(observations + (rawId to updated))
    }

    suspend fun recordVodVariantFailure(rawId: Long) = edit { prefs ->
        val observations = decodeVodVariantObservations(prefs[PreferencesKeys.VOD_VARIANT_OBSERVATIONS])
        // Mirrors recordVodVariantSuccess: only lastFailedAt changes, and an existing
        // lastSuccessfulAt is kept.
        val updated = (observations[rawId] ?: VodVariantObservation()).copy(lastFailedAt = System.currentTimeMillis())
        prefs[PreferencesKeys.VOD_VARIANT_OBSERVATIONS] = encodeVodVariantObservations(observations + (rawId to updated))
    }

    // Guide
    val guideDensity: Flow<String?> = GuideDensityFlow(data)
    val guideChannelMode: Flow<String?> = GuideChannelModeFlow(data)
    val guideDefaultCategoryId: Flow<Long?> = GuideDefaultCategoryIdFlow(data)
    /**
     * GuideFavoritesOnlyFlow forwards what the inner flow builder emits without any change.
     */
    val guideFavoritesOnly: Flow<Boolean> =
        GuideFavoritesOnlyFlow(flow { data.collect(GuideFavoritesOnlyCollector(this)) })
    val guideScheduledOnly: Flow<Boolean> = GuideScheduledOnlyFlow(data)
    val guideAnchorTime: Flow<Long?> = GuideAnchorTimeFlow(data)
    val epgTimeShifts: Flow<Map<Long, Int>> = EpgTimeShiftFlow(data, this)

    /**
     * Built on epgTimeShifts rather than on data, so every emission decodes the whole map before
     * EpgTimeShiftMinutesCollector narrows it to this provider.
     */
    fun epgTimeShiftMinutes(providerId: Long): Flow<Int> =
        flow { epgTimeShifts.collect(EpgTimeShiftMinutesCollector(this, providerId)) }

    // Player
    val playerAudioDecoderMode: Flow<DecoderMode> = AudioDecoderModeFlow(data)
    val playerVideoDecoderMode: Flow<DecoderMode> = VideoDecoderModeFlow(data)
    val playerPlaybackBufferMode: Flow<PlaybackBufferMode> = PlaybackBufferModeFlow(data)
    val playerSurfaceMode: Flow<PlayerSurfaceMode> = PlayerSurfaceModeFlow(data)
    val playerLiveStreamFormatMode: Flow<LiveStreamFormatMode> = LiveStreamFormatModeFlow(data)
    val playerVodHttpProtocolMode: Flow<VodHttpProtocolMode> = VodHttpProtocolModeFlow(data)
    val playerTimeshiftEnabled: Flow<Boolean> = TimeshiftEnabledFlow(data)
    val playerTimeshiftDepthMinutes: Flow<Int> = TimeshiftDepthMinutesFlow(data)
    val playerTimeshiftBackend: Flow<TimeshiftBackendPreference> = TimeshiftBackendFlow(data)
    val playerWifiMaxVideoHeight: Flow<Int?> = flow { data.collect(WifiMaxVideoHeightCollector(this)) }
    val playerEthernetMaxVideoHeight: Flow<Int?> = EthernetMaxVideoHeightFlow(data)
    val playerMuted: Flow<Boolean> = PlayerMutedFlow(data)
    val playerMediaSessionEnabled: Flow<Boolean> = flow { data.collect(PlayerMediaSessionEnabledCollector(this)) }
    val preferredAudioLanguage: Flow<String> = PreferredAudioLanguageFlow(data)
    /**
     * Stored as a string. A value that does not parse as a Float, such as "fast", reads as 1f, the
     * same as an unset key.
     */
    val playerPlaybackSpeed: Flow<Float> = data.map { it[PreferencesKeys.PLAYER_PLAYBACK_SPEED]?.toFloatOrNull() ?: 1f }
    /**
     * Reads true until a value has been stored.
     */
    val preventStandbyDuringPlayback: Flow<Boolean> = data.map { it[PreferencesKeys.PREVENT_STANDBY_DURING_PLAYBACK] ?: true }
    /**
     * Reads false until a value has been stored.
     */
    val playerAudioVideoSyncEnabled: Flow<Boolean> =
        data.map { it[PreferencesKeys.PLAYER_AUDIO_VIDEO_SYNC_ENABLED] ?: false }
    /** The offset every channel without one of its own plays with. */
    val playerAudioVideoOffsetMs: Flow<Int> = data.map { it[PreferencesKeys.PLAYER_AUDIO_VIDEO_OFFSET_MS] ?: 0 }
    /**
     * Reads true until a value has been stored.
     */
    val playerFastRetryOnTransientFailures: Flow<Boolean> =
        data.map { it[PreferencesKeys.PLAYER_FAST_RETRY_ON_TRANSIENT_FAILURES] ?: true }
    /**
     * While unset, the notice, controls and live overlay timeouts read as 5 seconds and the
     * diagnostics timeout as 15.
     */
    val playerNoticeTimeoutSeconds: Flow<Int> = data.map { it[PreferencesKeys.PLAYER_NOTICE_TIMEOUT_SECONDS] ?: 5 }
    val playerControlsTimeoutSeconds: Flow<Int> = data.map { it[PreferencesKeys.PLAYER_CONTROLS_TIMEOUT_SECONDS] ?: 5 }
    val playerLiveOverlayTimeoutSeconds: Flow<Int> = data.map { it[PreferencesKeys.PLAYER_LIVE_OVERLAY_TIMEOUT_SECONDS] ?: 5 }
    val playerDiagnosticsTimeoutSeconds: Flow<Int> = data.map { it[PreferencesKeys.PLAYER_DIAGNOSTICS_TIMEOUT_SECONDS] ?: 15 }
    /**
     * When the key is unset, the stored value is null, which matches no name, so both unset and
     * unknown values read as INTERNAL.
     */
    val playerExternalPlaybackMode: Flow<ExternalPlaybackMode> = data.map { prefs ->
        ExternalPlaybackMode.entries.find { it.name == prefs[PreferencesKeys.PLAYER_EXTERNAL_PLAYBACK_MODE] } ?: ExternalPlaybackMode.INTERNAL
    }
    /**
     * Uses the same name match as playerExternalPlaybackMode, with AUTO for an unset or unknown
     * value.
     */
    val playerAudioOutputPreference: Flow<AudioOutputPreference> = data.map { prefs ->
        AudioOutputPreference.entries.find { it.name == prefs[PreferencesKeys.PLAYER_AUDIO_OUTPUT_PREFERENCE] } ?: AudioOutputPreference.AUTO
    }
    /**
     * Parsed like playerPlaybackSpeed: an unset or unparseable value reads as 1f.
     */
    val playerSubtitleTextScale: Flow<Float> =
        data.map { it[PreferencesKeys.PLAYER_SUBTITLE_TEXT_SCALE]?.toFloatOrNull() ?: 1f }
    /**
     * The literal 0xFFFFFFFF is a Long because it does not fit in a signed Int. toInt keeps its 32
     * bits, so the result is -1 as an Int.
     */
    val playerSubtitleTextColor: Flow<Int> = data.map { it[PreferencesKeys.PLAYER_SUBTITLE_TEXT_COLOR] ?: 0xFFFFFFFF.toInt() }
    val playerSubtitleBackgroundColor: Flow<Int> =
        data.map { it[PreferencesKeys.PLAYER_SUBTITLE_BACKGROUND_COLOR] ?: 0x00000000 }

    /** Null while the channel has no offset of its own, so the global offset applies. */
    fun observeAudioVideoOffsetForChannel(channelId: Long): Flow<Int?> =
        data.map { it[PreferencesKeys.audioVideoOffset(channelId)] }

    /** A ratio from [persistedRatio] wins; without one the legacy per-channel key is read. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun observeAspectRatioForChannel(channelId: Long, persistedRatio: Flow<String?>): Flow<String?> =
        persistedRatio.transformLatest { emitAspectRatioForChannel(it, channelId, this@PreferencesRepository) }

    /**
     * Some setters pass a prebuilt transform and others call an extension on MutablePreferences
     * inside a lambda. Both kinds run inside edit on the IO dispatcher.
     */
    suspend fun setPlayerAudioDecoderMode(mode: DecoderMode) = edit(setPlayerAudioDecoderModeEdit(mode))
    suspend fun setPlayerVideoDecoderMode(mode: DecoderMode) = edit { it.applyPlayerVideoDecoderMode(mode) }
    suspend fun setPlayerPlaybackBufferMode(mode: PlaybackBufferMode) = edit(SetPlayerPlaybackBufferMode(mode))
    suspend fun setPlayerSurfaceMode(mode: PlayerSurfaceMode) = edit { it.applyPlayerSurfaceMode(mode) }
    suspend fun setPlayerVodHttpProtocolMode(mode: VodHttpProtocolMode) = edit { it.applyPlayerVodHttpProtocolMode(mode) }
    suspend fun setPlayerAudioOutputPreference(preference: AudioOutputPreference) =
        edit(setPlayerAudioOutputPreferenceEdit(preference))
    suspend fun setPlayerTimeshiftEnabled(enabled: Boolean) = edit { it.applyPlayerTimeshiftEnabled(enabled) }
    suspend fun setPlayerTimeshiftDepthMinutes(minutes: Int) = edit { it.applyPlayerTimeshiftDepthMinutes(minutes) }
    suspend fun setPlayerTimeshiftBackend(backend: TimeshiftBackendPreference) =
        edit { it.applyPlayerTimeshiftBackend(backend) }
    suspend fun setPlayerWifiMaxVideoHeight(height: Int?) = edit { it.applyPlayerWifiMaxVideoHeight(height) }
    suspend fun setPreferredAudioLanguage(languageTag: String?) = edit { it.applyPreferredAudioLanguage(languageTag) }
    suspend fun setPreventStandbyDuringPlayback(prevent: Boolean) = edit { it.applyPreventStandbyDuringPlayback(prevent) }
    suspend fun setPlayerMuted(muted: Boolean) = edit(SetPlayerMuted(muted))
    suspend fun setPlayerMediaSessionEnabled(enabled: Boolean) = edit(SetPlayerMediaSessionEnabled(enabled))
    suspend fun setPlayerNoticeTimeoutSeconds(seconds: Int) = edit(SetPlayerNoticeTimeoutSeconds(seconds))
    suspend fun setPlayerPlaybackSpeed(speed: Float) = edit(SetPlayerPlaybackSpeed(speed))
    suspend fun setPlayerSubtitleTextScale(scale: Float) = edit(SetPlayerSubtitleTextScale(scale))
    suspend fun setPlayerSubtitleTextColor(colorArgb: Int) = edit(SetPlayerSubtitleTextColor(colorArgb))
    suspend fun setPlayerSubtitleBackgroundColor(colorArgb: Int) = edit(SetPlayerSubtitleBackgroundColor(colorArgb))
    suspend fun setPlayerLiveTranslationEnabled(enabled: Boolean) = edit(SetPlayerLiveTranslationEnabled(enabled))
    suspend fun setPlayerLiveTranslationEndpoint(endpoint: String) = edit(SetPlayerLiveTranslationEndpoint(endpoint))

    // Multiview
    val maxConcurrentStreams: Flow<Int> = MaxConcurrentStreamsFlow(data)
    val multiViewPerformanceMode: Flow<String?> = PerformanceModeFlow(data)
    val multiViewCenterTwoSlotLayout: Flow<Boolean> = CenterTwoSlotLayoutFlow(data)
    val multiViewRespectProviderConnectionLimit: Flow<Boolean> = RespectProviderConnectionLimitFlow(data)

    /** Preset [index] (0..2); an entry that is not a number stays as an empty slot. */
    fun multiViewPreset(index: Int): Flow<List<Long?>> = data.map { prefs ->
        prefs[PreferencesKeys.MULTIVIEW_PRESETS[index]]?.split(",")?.map { it.toLongOrNull() }.orEmpty()
    }

    suspend fun setMaxConcurrentStreams(count: Int) = edit(setMaxConcurrentStreamsEdit(count))
    suspend fun setMultiViewPerformanceMode(mode: String) = edit(setMultiViewPerformanceModeEdit(mode))
    suspend fun setMultiViewCenterTwoSlotLayout(enabled: Boolean) = edit(setMultiViewCenterTwoSlotLayoutEdit(enabled))
    suspend fun setMultiViewRespectProviderConnectionLimit(enabled: Boolean) =
        edit(setMultiViewRespectProviderConnectionLimitEdit(enabled))
    /**
     * The key is looked up while the arguments are evaluated, so an index outside 0..2 throws
     * before edit starts and nothing is written.
     */
    suspend fun setMultiViewPreset(index: Int, channelIds: List<Long>) =
        edit(setMultiViewPresetEdit(channelIds, PreferencesKeys.MULTIVIEW_PRESETS[index]))

    // Recording, remote and sync
    val recordingPaddingBeforeMinutes: Flow<Int> = RecordingPaddingBeforeFlow(data)
    val recordingPaddingAfterMinutes: Flow<Int> = RecordingPaddingAfterFlow(data)
    val recordingWifiOnly: Flow<Boolean> = RecordingWifiOnlyFlow(data)
    val downloadTreeUri: Flow<String?> = DownloadTreeUriFlow(data)
    val remoteShortcutPreferences: Flow<RemoteShortcutPreferences> = RemoteShortcutPreferencesFlow(data, this)
    val xtreamTextImportGeneration: Flow<Long> = flow { data.collect(XtreamTextImportGenerationCollector(this)) }

    suspend fun setRecordingPaddingBeforeMinutes(minutes: Int) = edit { it.setRecordingPaddingBeforeMinutes(minutes) }
    suspend fun setRecordingPaddingAfterMinutes(minutes: Int) = edit { it.setRecordingPaddingAfterMinutes(minutes) }
    suspend fun setRecordingWifiOnly(enabled: Boolean) = edit { it.setRecordingWifiOnly(enabled) }
    suspend fun setUseXtreamTextClassification(enabled: Boolean) = edit { it.setUseXtreamTextClassification(enabled) }

    /**
     * The key comes from remoteShortcutKey, so each pair of profile and colour button stores its
     * own selection.
     */
    suspend fun setRemoteShortcutSelection(
        profile: RemoteShortcutProfile,
        button: RemoteColorButton,
        selection: RemoteShortcutSelection,
    ) = edit { it.setRemoteShortcutSelection(profile, selection, remoteShortcutKey(profile, button)) }

    /**
     * Gives remote_shortcut_<profile>_<button> with both enum names lowercased. Renaming either
     * constant moves the key, and older selections are no longer found.
     */
    internal fun remoteShortcutKey(profile: RemoteShortcutProfile, button: RemoteColorButton) =
        stringPreferencesKey("remote_shortcut_${profile.name.lowercase()}_${button.name.lowercase()}")

    /** Returns the new generation, so an import can tag what it writes. */
    suspend fun bumpXtreamTextImportGeneration(): Long {
        // Ref.LongRef is a mutable box starting at 0 that the transform fills in. edit returns
        // only after the write, so element holds the value produced by this call.
        val next = Ref.LongRef()
        edit { it.bumpXtreamTextImportGeneration(next) }
        return next.element
    }

    // Codecs: a value that does not parse reads as unset, never as an error.
    internal fun normalizeLiveTvCategoryFilters(filters: List<String>): List<String> =
        filters.map { it.trim() }.filter { it.isNotEmpty() }.distinctBy { it.lowercase() }

    /**
     * Unknown names and repeats are dropped. When raw is null or nothing valid remains, for
     * example "" or a string naming no constant, the result is defaultOrder. Otherwise the list
     * passes through AppTopLevelDestination.normalizeForStorage.
     */
    internal fun decodeAppTopLevelDestinations(raw: String?): List<AppTopLevelDestination> =
        raw?.let { decodeNames<AppTopLevelDestination>(it) }
            ?.takeIf { it.isNotEmpty() }
            ?.let(AppTopLevelDestination::normalizeForStorage)
            ?: AppTopLevelDestination.defaultOrder

    /** Unlike the tabs, an empty stored list is kept: every shelf may be switched off. */
    internal fun decodeAppHomeDashboardShelves(raw: String?): List<AppHomeDashboardShelf> =
        raw?.let { decodeNames<AppHomeDashboardShelf>(it) } ?: AppHomeDashboardShelf.defaultOrder

    /**
     * Keys must parse as Long provider ids, and values must be readable by getInt. For example,
     * {"4":60,"x":30} gives {4=60}.
     */
    internal fun decodeEpgTimeShifts(raw: String?): Map<Long, Int> =
        decodeJsonMap(raw, String::toLongOrNull) { json, key -> json.getInt(key) }

    /**
     * Keys stay as the raw strings; only the value must read as a Long.
     */
    internal fun decodeLiveVariantSelections(raw: String?): Map<String, Long> =
        decodeJsonMap(raw, { it }) { json, key -> json.getLong(key) }

    /**
     * getInt and getLong throw when videoHeight or observedAt is missing, so an entry needs both
     * fields to be kept.
     */
    internal fun decodeLiveVariantObservations(raw: String?): Map<Long, LiveChannelObservedQuality> =
        decodeJsonMap(raw, String::toLongOrNull) { json, key ->
            json.getJSONObject(key).let { LiveChannelObservedQuality(it.getInt("videoHeight"), it.getLong("observedAt")) }
        }

    /**
     * Same shape as the live selections, but the keys are the provider:group strings written by
     * setPreferredVodVariant.
     */
    internal fun decodeVodVariantSelections(raw: String?): Map<String, Long> =
        decodeJsonMap(raw, { it }) { json, key -> json.getLong(key) }

    internal fun encodeVodVariantSelections(selections: Map<String, Long>): String = JSONObject(selections).toString()

    /**
     * optLong returns 0 for a missing or unreadable field, so an entry that holds only one of the
     * two times still decodes, with the other time read as 0.
     */
    internal fun decodeVodVariantObservations(raw: String?): Map<Long, VodVariantObservation> =
        decodeJsonMap(raw, String::toLongOrNull) { json, key ->
            json.getJSONObject(key).let { VodVariantObservation(it.optLong("lastSuccessfulAt"), it.optLong("lastFailedAt")) }
        }

    /** Keeps the [MAX_VOD_VARIANT_OBSERVATIONS] most recently seen variants. */
    internal fun encodeVodVariantObservations(observations: Map<Long, VodVariantObservation>): String {
        val json = JSONObject()
        // Ids become strings before sorting, so the comparator sees entries with string keys. take
        // then keeps the first 300 entries in that order and leaves the rest out of the stored
        // JSON.
        observations.mapKeys { it.key.toString() }.entries
            .sortedWith(EncodeVodVariantObservationsComparator())
            .take(MAX_VOD_VARIANT_OBSERVATIONS)
            .forEach { (id, observation) ->
                json.put(
                    id,
                    JSONObject()
                        .put("lastSuccessfulAt", observation.lastSuccessfulAt)
                        .put("lastFailedAt", observation.lastFailedAt),
                )
            }
        return json.toString()
    }

    /**
     * Matches each comma piece by exact, case-sensitive name, skips unknown pieces and removes
     * repeats while keeping the first-seen order. For example, with constants named A and B,
     * "B,x,A,B" gives [B, A].
     */
    private inline fun <reified E : Enum<E>> decodeNames(raw: String): List<E> =
        raw.split(",").mapNotNull { name -> enumValues<E>().firstOrNull { it.name == name } }.distinct()

    /** Malformed JSON gives an empty map; a malformed entry is dropped alone. */
    private fun <K, V> decodeJsonMap(raw: String?, key: (String) -> K?, value: (JSONObject, String) -> V): Map<K, V> {
        // A null raw value and text that is not a JSON object both return emptyMap before any
        // entry is read.
        val json = raw?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return emptyMap()
        return buildMap {
            // buildMap keeps insertion order, so the result follows the order of json.keys().
            for (name in json.keys()) {
                // A name that the key function maps to null is skipped without calling value.
                val k = key(name) ?: continue
                // When two names map to the same key, for example "4" and "04" with toLongOrNull,
                // the later one overwrites the earlier one through put.
                runCatching { value(json, name) }.onSuccess { put(k, it) }
            }
        }
    }

    private companion object {
        /**
         * The entry limit applied by encodeVodVariantObservations.
         */
        const val MAX_VOD_VARIANT_OBSERVATIONS = 300
    }
}
