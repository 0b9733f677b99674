package com.bririro.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A named set of M3U providers that the live screens show as one source. */
@Entity(tableName = "combined_m3u_profiles")
data class CombinedM3uProfileEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val name: String,
)

/** One provider of a combined profile; [position] orders the members. */
@Entity(tableName = "combined_m3u_profile_members", primaryKeys = ["profileId", "providerId"])
data class CombinedM3uProfileMemberEntity(
    val profileId: Long,
    val providerId: Long,
    val position: Int,
    val enabled: Boolean = true,
)
