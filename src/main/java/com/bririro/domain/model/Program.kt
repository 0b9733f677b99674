package com.bririro.domain.model

/** A guide entry; [channelId] is the channel's EPG id (or its stream id as text). */
data class Program(
    val providerId: Long = 0L,
    val channelId: String,
    val title: String,
    val startTime: Long,
    val endTime: Long,
)
