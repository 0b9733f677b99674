/*
 * Rebuilds ChannelPresentationSettings from a positional enum array, read in the order that
 * presentationSettingsArray builds it, plus the preferred-variant and observed-quality maps.
 */
package com.bririro.data.repository

import com.bririro.domain.model.ChannelNumberingMode
import com.bririro.domain.model.GroupedChannelLabelMode
import com.bririro.domain.model.LiveChannelGroupingMode
import com.bririro.domain.model.LiveChannelObservedQuality
import com.bririro.domain.model.LiveVariantPreferenceMode

internal suspend fun ChannelRepositoryImpl.toChannelPresentationSettings(
    settingsArray: Array<Enum<*>>,
    preferredVariants: Map<String, Long>,
    observedQualities: Map<Long, LiveChannelObservedQuality>
): ChannelRepositoryImpl.ChannelPresentationSettings {
    // The casts depend on fixed positions: an array shorter than four throws
    // ArrayIndexOutOfBoundsException, and a misplaced element type throws ClassCastException.
    return ChannelRepositoryImpl.ChannelPresentationSettings(
        settingsArray[0] as ChannelNumberingMode,
        settingsArray[1] as LiveChannelGroupingMode,
        settingsArray[2] as GroupedChannelLabelMode,
        settingsArray[3] as LiveVariantPreferenceMode,
        preferredVariants,
        observedQualities
    )
}
