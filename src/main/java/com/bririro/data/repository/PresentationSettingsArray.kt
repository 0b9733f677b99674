/*
 * Packs the four presentation modes into an Array<Enum<*>> indexed as numbering, grouping, label
 * and variant preference, which toChannelPresentationSettings reads by position.
 */
package com.bririro.data.repository

import com.bririro.domain.model.ChannelNumberingMode
import com.bririro.domain.model.GroupedChannelLabelMode
import com.bririro.domain.model.LiveChannelGroupingMode
import com.bririro.domain.model.LiveVariantPreferenceMode

internal suspend fun ChannelRepositoryImpl.presentationSettingsArray(
    numberingMode: ChannelNumberingMode,
    liveChannelGroupingMode: LiveChannelGroupingMode,
    groupedChannelLabelMode: GroupedChannelLabelMode,
    liveVariantPreferenceMode: LiveVariantPreferenceMode
): Array<Enum<*>> {
    // Reordering these elements makes the positional casts in toChannelPresentationSettings throw
    // ClassCastException.
    return arrayOf(
        numberingMode,
        liveChannelGroupingMode,
        groupedChannelLabelMode,
        liveVariantPreferenceMode
    )
}
