package com.bririro.app.ui.screens.settings

import androidx.datastore.preferences.core.Preferences
import com.bririro.app.R
import com.bririro.data.preferences.PreferencesRepository.PreferencesKeys
import com.bririro.domain.model.AppTimeFormat
import com.bririro.domain.model.AudioOutputPreference
import com.bririro.domain.model.ChannelNumberingMode
import com.bririro.domain.model.DecoderMode
import com.bririro.domain.model.ExternalPlaybackMode
import com.bririro.domain.model.GroupedChannelLabelMode
import com.bririro.domain.model.LiveChannelGroupingMode
import com.bririro.domain.model.LiveVariantPreferenceMode
import com.bririro.domain.model.PlaybackBufferMode
import com.bririro.domain.model.PlayerSurfaceMode
import com.bririro.domain.model.TimeshiftBackendPreference
import com.bririro.domain.model.VodDuplicateHandlingMode
import com.bririro.domain.model.VodHttpProtocolMode
import com.bririro.domain.model.VodVariantPreferenceMode
import kotlin.reflect.KMutableProperty0

/**
 * One stored setting shown as a row: its choices (the stored value and its label, a string
 * resource id or plain text) and how a choice is saved. A row without a dialog steps to the next
 * choice when pressed.
 */
internal class PreferenceRow(
    val titleResId: Int,
    val options: (SettingsUiState) -> List<Pair<Any?, Any>>,
    val current: (Preferences) -> Any?,
    val dialog: ((SettingsScreenDialogState) -> KMutableProperty0<Boolean>)?,
    val save: (SettingsViewModel, Any?) -> Unit,
)

internal class PreferenceSection(val titleResId: Int, val rows: List<PreferenceRow>)

@Suppress("UNCHECKED_CAST")
private fun <T> row(
    titleResId: Int,
    key: Preferences.Key<T>,
    default: T?,
    options: List<Pair<T?, Any>>,
    dialog: ((SettingsScreenDialogState) -> KMutableProperty0<Boolean>)? = null,
    save: ((SettingsViewModel, T?) -> Unit)? = null,
    /** Choices that come from the catalog, after [options]. */
    more: (SettingsUiState) -> List<Pair<T?, Any>> = { emptyList() },
) = PreferenceRow(titleResId, { options + more(it) }, { it[key] ?: default }, dialog) { viewModel, value ->
    if (save != null) save(viewModel, value as T?) else viewModel.setPreference(key, value as T?)
}

private fun toggle(titleResId: Int, key: Preferences.Key<Boolean>, default: Boolean) =
    row(titleResId, key, default, listOf(true to R.string.settings_enabled, false to R.string.settings_disabled))

/** Enum settings are stored by name. */
private fun <E : Enum<E>> choice(
    titleResId: Int,
    key: Preferences.Key<String>,
    default: E,
    labels: List<Pair<E, Int>>,
    dialog: (SettingsScreenDialogState) -> KMutableProperty0<Boolean>,
) = row(titleResId, key, default.name, labels.map { (value, label) -> value.name to label }, dialog)

private val qualityCaps: List<Pair<Int?, Any>> =
    listOf<Pair<Int?, Any>>(null to R.string.settings_quality_cap_auto) + listOf(2160, 1080, 720, 480, 360).map { it to "${it}p" }

private val decoderModes = listOf(
    DecoderMode.AUTO to R.string.settings_decoder_auto,
    DecoderMode.HARDWARE to R.string.settings_decoder_hardware,
    DecoderMode.SOFTWARE to R.string.settings_decoder_software,
    DecoderMode.COMPATIBILITY to R.string.settings_decoder_compatibility,
)

private val languages: List<Pair<String?, Any>> = listOf("en" to "English", "fr" to "Français", "de" to "Deutsch", "es" to "Español", "it" to "Italiano")

/** The settings that the other screens read, by section. */
internal val preferenceSections = listOf(
    PreferenceSection(
        R.string.nav_live_tv,
        listOf(
            row(
                R.string.settings_live_tv_channel_mode, PreferencesKeys.LIVE_TV_CHANNEL_MODE, "COMFORTABLE",
                listOf("COMFORTABLE" to R.string.settings_live_tv_mode_comfortable, "COMPACT" to R.string.settings_live_tv_mode_compact, "PRO" to R.string.settings_live_tv_mode_pro),
                { it::showLiveTvModeDialog },
            ),
            row(
                R.string.settings_live_tv_quick_filter_visibility, PreferencesKeys.LIVE_TV_QUICK_FILTER_VISIBILITY, "AVAILABLE",
                listOf(
                    "ALWAYS" to R.string.settings_live_tv_quick_filter_visibility_always,
                    "AVAILABLE" to R.string.settings_live_tv_quick_filter_visibility_available,
                    "HIDE" to R.string.settings_live_tv_quick_filter_visibility_hide,
                ),
                { it::showLiveTvQuickFilterVisibilityDialog },
            ),
            choice(
                R.string.settings_live_channel_numbering_mode, PreferencesKeys.LIVE_CHANNEL_NUMBERING_MODE, ChannelNumberingMode.GROUP,
                listOf(
                    ChannelNumberingMode.GROUP to R.string.settings_live_channel_numbering_group,
                    ChannelNumberingMode.PROVIDER to R.string.settings_live_channel_numbering_provider,
                    ChannelNumberingMode.HIDDEN to R.string.settings_live_channel_numbering_hidden,
                ),
            ) { it::showLiveChannelNumberingDialog },
            choice(
                R.string.settings_live_channel_grouping_mode, PreferencesKeys.LIVE_CHANNEL_GROUPING_MODE, LiveChannelGroupingMode.GROUPED,
                listOf(
                    LiveChannelGroupingMode.GROUPED to R.string.settings_live_channel_grouping_grouped,
                    LiveChannelGroupingMode.RAW_VARIANTS to R.string.settings_live_channel_grouping_raw_variants,
                ),
            ) { it::showLiveChannelGroupingDialog },
            choice(
                R.string.settings_grouped_channel_label_mode, PreferencesKeys.GROUPED_CHANNEL_LABEL_MODE, GroupedChannelLabelMode.HYBRID,
                listOf(
                    GroupedChannelLabelMode.CANONICAL to R.string.settings_grouped_channel_label_canonical,
                    GroupedChannelLabelMode.HYBRID to R.string.settings_grouped_channel_label_hybrid,
                    GroupedChannelLabelMode.ORIGINAL to R.string.settings_grouped_channel_label_original,
                ),
            ) { it::showGroupedChannelLabelDialog },
            row(
                R.string.settings_live_variant_preference_mode, PreferencesKeys.LIVE_VARIANT_PREFERENCE_MODE, LiveVariantPreferenceMode.BALANCED.storageValue,
                listOf(
                    LiveVariantPreferenceMode.BALANCED to R.string.settings_live_variant_preference_balanced,
                    LiveVariantPreferenceMode.BEST_QUALITY to R.string.settings_live_variant_preference_best_quality,
                    LiveVariantPreferenceMode.STABILITY_FIRST to R.string.settings_live_variant_preference_stability_first,
                    LiveVariantPreferenceMode.OBSERVED_ONLY to R.string.settings_live_variant_preference_observed_only,
                ).map { (mode, label) -> mode.storageValue to label },
                { it::showLiveVariantPreferenceDialog },
            ),
            toggle(R.string.settings_show_favorites_category, PreferencesKeys.SHOW_FAVORITES_CATEGORY, true),
            toggle(R.string.settings_show_recent_channels_category, PreferencesKeys.SHOW_RECENT_CHANNELS_CATEGORY, true),
            toggle(R.string.settings_show_all_channels_category, PreferencesKeys.SHOW_ALL_CHANNELS_CATEGORY, true),
            toggle(R.string.settings_show_live_source_switcher, PreferencesKeys.SHOW_LIVE_SOURCE_SWITCHER, false),
            toggle(R.string.settings_hide_decorative_live_rows, PreferencesKeys.HIDE_DECORATIVE_LIVE_ROWS, true),
        ),
    ),
    PreferenceSection(
        R.string.settings_browsing,
        listOf(
            row(R.string.settings_app_language, PreferencesKeys.APP_LANGUAGE, "system", listOf<Pair<String?, Any>>("system" to R.string.settings_system_default) + languages, { it::showLanguageDialog }),
            choice(
                R.string.settings_time_format, PreferencesKeys.APP_TIME_FORMAT, AppTimeFormat.SYSTEM,
                listOf(AppTimeFormat.SYSTEM to R.string.settings_time_format_system, AppTimeFormat.H12 to R.string.settings_time_format_12h, AppTimeFormat.H24 to R.string.settings_time_format_24h),
            ) { it::showTimeFormatDialog },
            row(
                R.string.settings_guide_default_category, PreferencesKeys.GUIDE_DEFAULT_CATEGORY_ID, null,
                listOf(null to R.string.settings_guide_default_category_fallback), { it::showGuideDefaultCategoryDialog },
                more = { state -> state.guideCategories.map { it.id to it.name } },
            ),
            choice(
                R.string.settings_vod_view_mode, PreferencesKeys.VOD_VIEW_MODE, VodViewMode.MODERN,
                listOf(VodViewMode.CLASSIC to R.string.settings_vod_view_mode_classic, VodViewMode.MODERN to R.string.settings_vod_view_mode_modern),
            ) { it::showVodViewModeDialog },
            choice(
                R.string.settings_vod_duplicate_handling_mode, PreferencesKeys.VOD_DUPLICATE_HANDLING_MODE, VodDuplicateHandlingMode.SMART,
                listOf(
                    VodDuplicateHandlingMode.SMART to R.string.settings_vod_duplicate_handling_smart,
                    VodDuplicateHandlingMode.GROUPED to R.string.settings_vod_duplicate_handling_grouped,
                    VodDuplicateHandlingMode.SHOW_ALL to R.string.settings_vod_duplicate_handling_show_all,
                ),
            ) { it::showVodDuplicateHandlingDialog },
            choice(
                R.string.settings_vod_variant_preference_mode, PreferencesKeys.VOD_VARIANT_PREFERENCE_MODE, VodVariantPreferenceMode.BALANCED,
                listOf(
                    VodVariantPreferenceMode.BALANCED to R.string.settings_vod_variant_preference_balanced,
                    VodVariantPreferenceMode.BEST_QUALITY to R.string.settings_vod_variant_preference_best_quality,
                    VodVariantPreferenceMode.MOST_RELIABLE to R.string.settings_vod_variant_preference_most_reliable,
                    VodVariantPreferenceMode.LATEST_BEST_QUALITY to R.string.settings_vod_variant_preference_latest_best_quality,
                    VodVariantPreferenceMode.FORCE_LATEST to R.string.settings_vod_variant_preference_force_latest,
                    VodVariantPreferenceMode.MANUAL_LAST_CHOICE to R.string.settings_vod_variant_preference_manual_last_choice,
                ),
            ) { it::showVodVariantPreferenceDialog },
            toggle(R.string.settings_vod_infinite_scroll, PreferencesKeys.VOD_INFINITE_SCROLL, true),
        ),
    ),
    PreferenceSection(
        R.string.settings_playback,
        listOf(
            row(
                R.string.settings_default_playback_speed, PreferencesKeys.PLAYER_PLAYBACK_SPEED, "1.0",
                listOf("0.5", "0.75", "1.0", "1.25", "1.5", "2.0").map { it to "${it}x" }, { it::showPlaybackSpeedDialog },
            ),
            choice(R.string.settings_audio_decoder_mode, PreferencesKeys.PLAYER_AUDIO_DECODER_MODE, DecoderMode.AUTO, decoderModes) { it::showAudioDecoderModeDialog },
            choice(R.string.settings_video_decoder_mode, PreferencesKeys.PLAYER_VIDEO_DECODER_MODE, DecoderMode.AUTO, decoderModes) { it::showVideoDecoderModeDialog },
            choice(
                R.string.settings_live_buffer_size, PreferencesKeys.PLAYER_PLAYBACK_BUFFER_MODE, PlaybackBufferMode.AUTO,
                listOf(
                    PlaybackBufferMode.AUTO to R.string.settings_live_buffer_auto,
                    PlaybackBufferMode.SMALL to R.string.settings_live_buffer_small,
                    PlaybackBufferMode.MEDIUM to R.string.settings_live_buffer_medium,
                    PlaybackBufferMode.LARGE to R.string.settings_live_buffer_large,
                ),
            ) { it::showPlaybackBufferModeDialog },
            choice(
                R.string.settings_audio_output_mode, PreferencesKeys.PLAYER_AUDIO_OUTPUT_PREFERENCE, AudioOutputPreference.AUTO,
                listOf(
                    AudioOutputPreference.AUTO to R.string.settings_audio_output_auto,
                    AudioOutputPreference.PREFER_PASSTHROUGH to R.string.settings_audio_output_prefer_passthrough,
                    AudioOutputPreference.DISABLE_PASSTHROUGH to R.string.settings_audio_output_disable_passthrough,
                ),
            ) { it::showAudioOutputPreferenceDialog },
            choice(
                R.string.settings_surface_mode, PreferencesKeys.PLAYER_SURFACE_MODE, PlayerSurfaceMode.AUTO,
                listOf(
                    PlayerSurfaceMode.AUTO to R.string.settings_surface_auto,
                    PlayerSurfaceMode.SURFACE_VIEW to R.string.settings_surface_surface_view,
                    PlayerSurfaceMode.TEXTURE_VIEW to R.string.settings_surface_texture_view,
                ),
            ) { it::showSurfaceModeDialog },
            choice(
                R.string.settings_vod_http_protocol_mode, PreferencesKeys.PLAYER_VOD_HTTP_PROTOCOL_MODE, VodHttpProtocolMode.COMPATIBILITY_HTTP1,
                listOf(VodHttpProtocolMode.AUTO to R.string.settings_vod_http_protocol_auto, VodHttpProtocolMode.COMPATIBILITY_HTTP1 to R.string.settings_vod_http_protocol_compatibility),
            ) { it::showVodHttpProtocolDialog },
            toggle(R.string.settings_live_timeshift, PreferencesKeys.PLAYER_TIMESHIFT_ENABLED, false),
            row(
                R.string.settings_live_timeshift_depth, PreferencesKeys.PLAYER_TIMESHIFT_DEPTH_MINUTES, 30,
                listOf(15 to R.string.settings_live_timeshift_depth_15, 30 to R.string.settings_live_timeshift_depth_30, 60 to R.string.settings_live_timeshift_depth_60),
                { it::showTimeshiftDepthDialog },
            ),
            choice(
                R.string.settings_live_timeshift_backend, PreferencesKeys.PLAYER_TIMESHIFT_BACKEND, TimeshiftBackendPreference.AUTOMATIC,
                listOf(
                    TimeshiftBackendPreference.AUTOMATIC to R.string.settings_live_timeshift_backend_auto,
                    TimeshiftBackendPreference.MEMORY to R.string.settings_live_timeshift_backend_memory,
                    TimeshiftBackendPreference.STORAGE to R.string.settings_live_timeshift_backend_storage,
                ),
            ) { it::showTimeshiftBackendDialog },
            row(
                R.string.settings_player_notice_timeout, PreferencesKeys.PLAYER_NOTICE_TIMEOUT_SECONDS, 5,
                listOf(3, 5, 8, 10, 15, 30).map { it to "$it s" }, { it::showNoticeTimeoutDialog },
            ),
            row(
                R.string.settings_player_controls_timeout, PreferencesKeys.PLAYER_CONTROLS_TIMEOUT_SECONDS, 5,
                listOf(3, 5, 8, 10, 15, 30).map { it to "$it s" }, { it::showControlsTimeoutDialog },
            ),
            row(
                R.string.settings_live_overlay_timeout, PreferencesKeys.PLAYER_LIVE_OVERLAY_TIMEOUT_SECONDS, 5,
                listOf(3, 5, 8, 10, 15, 30).map { it to "$it s" }, { it::showLiveOverlayTimeoutDialog },
            ),
            row(
                R.string.settings_player_diagnostics_timeout, PreferencesKeys.PLAYER_DIAGNOSTICS_TIMEOUT_SECONDS, 15,
                listOf(5, 10, 15, 30, 60).map { it to "$it s" }, { it::showDiagnosticsTimeoutDialog },
            ),
            row(
                R.string.settings_audio_video_sync_default, PreferencesKeys.PLAYER_AUDIO_VIDEO_OFFSET_MS, 0,
                listOf(-500, -250, -100, 0, 100, 250, 500).map { it to "$it ms" }, { it::showAudioVideoOffsetDialog },
            ),
            choice(
                R.string.settings_external_playback, PreferencesKeys.PLAYER_EXTERNAL_PLAYBACK_MODE, ExternalPlaybackMode.INTERNAL,
                listOf(
                    ExternalPlaybackMode.INTERNAL to R.string.settings_external_playback_mode_internal,
                    ExternalPlaybackMode.EXTERNAL to R.string.settings_external_playback_mode_external,
                ),
            ) { it::showExternalPlaybackModeDialog },
            row(
                R.string.settings_preferred_audio_language, PreferencesKeys.PREFERRED_AUDIO_LANGUAGE, "auto",
                listOf<Pair<String?, Any>>("auto" to R.string.settings_audio_language_auto) + languages, { it::showAudioLanguageDialog },
            ),
            row(
                R.string.settings_subtitle_size, PreferencesKeys.PLAYER_SUBTITLE_TEXT_SCALE, "1.0",
                listOf(
                    "0.75" to R.string.settings_subtitle_size_small,
                    "1.0" to R.string.settings_subtitle_size_default,
                    "1.25" to R.string.settings_subtitle_size_large,
                    "1.5" to R.string.settings_subtitle_size_extra_large,
                ),
                { it::showSubtitleSizeDialog },
            ),
            row(
                R.string.settings_subtitle_text_color, PreferencesKeys.PLAYER_SUBTITLE_TEXT_COLOR, 0xFFFFFFFF.toInt(),
                listOf(
                    0xFFFFFFFF.toInt() to R.string.settings_subtitle_color_white,
                    0xFFFFEB3B.toInt() to R.string.settings_subtitle_color_yellow,
                    0xFF4CAF50.toInt() to R.string.settings_subtitle_color_green,
                    0xFF00BCD4.toInt() to R.string.settings_subtitle_color_cyan,
                ),
                { it::showSubtitleTextColorDialog },
            ),
            row(
                R.string.settings_subtitle_background, PreferencesKeys.PLAYER_SUBTITLE_BACKGROUND_COLOR, 0x00000000,
                listOf(
                    0x00000000 to R.string.settings_subtitle_background_transparent,
                    0x80000000.toInt() to R.string.settings_subtitle_background_dim,
                    0xFF000000.toInt() to R.string.settings_subtitle_background_black,
                    0xCC0D47A1.toInt() to R.string.settings_subtitle_background_blue,
                ),
                { it::showSubtitleBackgroundDialog },
            ),
            toggle(R.string.settings_live_translation_enabled, PreferencesKeys.PLAYER_LIVE_TRANSLATION_ENABLED, false),
            row(R.string.settings_wifi_quality_cap, PreferencesKeys.PLAYER_WIFI_MAX_VIDEO_HEIGHT, null, qualityCaps, { it::showWifiQualityDialog }),
            row(R.string.settings_ethernet_quality_cap, PreferencesKeys.PLAYER_ETHERNET_MAX_VIDEO_HEIGHT, null, qualityCaps, { it::showEthernetQualityDialog }),
            toggle(R.string.settings_media_session, PreferencesKeys.PLAYER_MEDIA_SESSION_ENABLED, true),
            toggle(R.string.settings_prevent_standby, PreferencesKeys.PREVENT_STANDBY_DURING_PLAYBACK, true),
            toggle(R.string.settings_audio_video_sync_enabled, PreferencesKeys.PLAYER_AUDIO_VIDEO_SYNC_ENABLED, false),
            toggle(R.string.settings_fast_retry_on_transient_failures, PreferencesKeys.PLAYER_FAST_RETRY_ON_TRANSIENT_FAILURES, true),
            toggle(R.string.settings_multiview_center_two_slot_layout, PreferencesKeys.MULTIVIEW_CENTER_TWO_SLOT_LAYOUT, false),
            toggle(R.string.settings_multiview_respect_provider_connection_limit, PreferencesKeys.MULTIVIEW_RESPECT_PROVIDER_CONNECTION_LIMIT, true),
        ),
    ),
    PreferenceSection(
        R.string.settings_recording_title,
        listOf(
            row(R.string.settings_recording_padding_before, PreferencesKeys.RECORDING_PADDING_BEFORE_MINUTES, 0, paddingMinutes),
            row(R.string.settings_recording_padding_after, PreferencesKeys.RECORDING_PADDING_AFTER_MINUTES, 0, paddingMinutes),
            toggle(R.string.settings_recording_wifi_only, PreferencesKeys.RECORDING_WIFI_ONLY, false),
            row(
                R.string.settings_recording_concurrency_title, PreferencesKeys.MAX_CONCURRENT_STREAMS, 2,
                (1..4).map { it to "$it" }, { it::showRecordingConcurrencyDialog },
            ),
        ),
    ),
)

private val paddingMinutes: List<Pair<Int?, Any>>
    get() = listOf<Pair<Int?, Any>>(0 to R.string.settings_recording_padding_none) + listOf(2, 5, 10, 15, 30).map { it to "$it min" }

/** The movie and series library layouts, stored by name. */
private enum class VodViewMode { CLASSIC, MODERN }

/** The parental control levels: 0 off, 1 locked, 2 private, 3 hidden (protected items left out). */
internal val parentalLevels = listOf(
    0 to R.string.settings_level_off,
    1 to R.string.settings_level_locked,
    2 to R.string.settings_level_private,
    3 to R.string.settings_level_hidden,
)
