package com.bririro.domain.model

data class Channel(
    val id: Long,
    val name: String,
    val streamUrl: String = "",
    val number: Int = 0,
    val providerId: Long = 0L,
    val categoryId: Long? = null,
    val epgChannelId: String? = null,
    val streamId: Long = 0L,
    /** Blank when the channel has no variants grouped with it. */
    val logicalGroupId: String = "",
    /** Raw ids of the other variants shown under this channel. */
    val variantRawIds: List<Long> = emptyList(),
    val isFavorite: Boolean = false,
    val isAdult: Boolean = false,
    val isUserProtected: Boolean = false,
    val errorCount: Int = 0,
    val programStartUtcMillis: Long = 0L,
) {
    /** This channel's own raw id first, then its variants'. */
    fun allVariantRawIds(): List<Long> = (listOf(id) + variantRawIds).distinct()
}
