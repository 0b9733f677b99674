package com.bririro.domain.repository

/** One live stream whose short guide is asked from the provider. */
data class LiveStreamProgramRequest(val streamId: Long, val epgChannelId: String?)
