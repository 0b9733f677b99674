package com.bririro.domain.model

data class Category(
    val id: Long,
    val providerId: Long = 0L,
    val name: String,
    val parentId: Long? = null,
    val type: ContentType = ContentType.LIVE,
    /** Built by the app (Favorites, Recent, All Channels, groups), not sent by the provider. */
    val isVirtual: Boolean = false,
    val count: Int = 0,
    val isAdult: Boolean = false,
    val isLocked: Boolean = false,
    val isUserProtected: Boolean = false,
)

/** A category of a combined M3U profile. */
data class CombinedCategory(val category: Category)
