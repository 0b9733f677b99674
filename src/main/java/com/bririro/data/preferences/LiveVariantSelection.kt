package com.bririro.data.preferences

/** The live variant a user picked within a logical channel group, keyed by the picked channel id. */
data class LiveVariantSelection(
    val logicalGroupId: String,
    val selectedAt: Long,
)
