package com.bririro.data.local.dao

/** An assignment row of provider_epg_sources joined with its epg_sources row. */
data class ProviderEpgSourceWithDetails(
    val assignmentId: Long,
    val providerId: Long,
    val priority: Int,
    val enabled: Boolean,
    val sourceId: Long,
    val sourceName: String,
    val sourceUrl: String,
)
