package com.bririro.domain.model

sealed class ActiveLiveSource {
    /** Null for a combined profile. */
    open val providerId: Long? get() = null

    data class ProviderSource(override val providerId: Long) : ActiveLiveSource()

    data class CombinedM3uSource(val profileId: Long) : ActiveLiveSource()
}

data class ActiveLiveSourceOption(val source: ActiveLiveSource)

data class CombinedM3uProfileMember(val providerId: Long, val enabled: Boolean)

/** A combined M3U profile with its members in their order. */
data class CombinedM3uProfile(val id: Long, val name: String, val members: List<CombinedM3uProfileMember>)
