/*
 * Live TV numbering, grouping, labelling, variant choice and category sorting settings. Each is
 * read back from storage with a default for unknown input. Most match the enum name, but the
 * variant preference mode matches its own storage text.
 */
package com.bririro.domain.model

enum class ChannelNumberingMode {
    GROUP, PROVIDER, HIDDEN;

    companion object {
        fun fromStorage(value: String?) = enumFromStorage(value, GROUP)
    }
}

enum class LiveChannelGroupingMode {
    GROUPED, RAW_VARIANTS;

    companion object {
        fun fromStorage(value: String?) = enumFromStorage(value, GROUPED)
    }
}

enum class GroupedChannelLabelMode {
    CANONICAL, HYBRID, ORIGINAL;

    companion object {
        /**
         * An unknown stored label mode gives HYBRID, not the first entry.
         */
        fun fromStorage(value: String?) = enumFromStorage(value, HYBRID)
    }
}

/** Stored as [storageValue], not by name. */
enum class LiveVariantPreferenceMode(val storageValue: String) {
    BALANCED("balanced"),
    BEST_QUALITY("best_quality"),
    STABILITY_FIRST("stability_first"),
    OBSERVED_ONLY("observed_only");

    companion object {
        /**
         * Matches storageValue, not the name, so renaming an entry keeps stored values readable;
         * null or unknown text gives BALANCED.
         */
        fun fromStorage(value: String?) = entries.firstOrNull { it.storageValue == value } ?: BALANCED
    }
}

/** The picture a live channel was last seen to play at. */
data class LiveChannelObservedQuality(
    val videoHeight: Int,
    val observedAt: Long,
)

enum class CategorySortMode {
    DEFAULT, AZ, ZA, MOST_ITEMS, LEAST_ITEMS;

    companion object {
        fun fromStorage(value: String?) = enumFromStorage(value, DEFAULT)
    }
}
