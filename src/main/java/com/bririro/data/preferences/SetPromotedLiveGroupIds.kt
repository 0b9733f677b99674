package com.bririro.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores the promoted live group ids as a sorted, comma-separated list.
 * An empty set removes the preference.
 */
internal fun MutablePreferences.setPromotedLiveGroupIds(groupIds: Set<Long>) {
    // Sorting keeps the stored text the same for equal sets: {3, 1} and {1, 3} both give "1,3".
    if (groupIds.isEmpty()) {
        remove(PreferencesRepository.PreferencesKeys.PROMOTED_LIVE_GROUP_IDS)
    } else {
        set(
            PreferencesRepository.PreferencesKeys.PROMOTED_LIVE_GROUP_IDS,
            groupIds.sorted().joinToString(",")
        )
    }
}
