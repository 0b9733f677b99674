/*
 * Settings for how duplicate movie and series versions are shown and which version stands for a
 * group.
 */
package com.bririro.domain.model

enum class VodVariantPreferenceMode {
    BALANCED, BEST_QUALITY, MOST_RELIABLE, LATEST_BEST_QUALITY, FORCE_LATEST, MANUAL_LAST_CHOICE;

    companion object {
        /**
         * Unknown names give BALANCED, which takes the user's choice, then the latest successful
         * play, then the group's first item.
         */
        fun fromStorage(value: String?) = enumFromStorage(value, BALANCED)
    }
}

enum class VodDuplicateHandlingMode {
    SMART, GROUPED, SHOW_ALL;

    companion object {
        /**
         * Only SHOW_ALL keeps every version; the other modes collapse each group.
         */
        fun fromStorage(value: String?) = enumFromStorage(value, SMART)
    }
}

/** When a VOD variant last played and last failed; 0 means never. */
data class VodVariantObservation(
    val lastSuccessfulAt: Long = 0L,
    val lastFailedAt: Long = 0L,
)
