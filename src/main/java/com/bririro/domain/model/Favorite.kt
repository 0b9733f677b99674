package com.bririro.domain.model

/** A saved item; [groupId] is set when it belongs to a virtual group. */
data class Favorite(
    val id: Long = 0L,
    val providerId: Long,
    val contentId: Long,
    val contentType: ContentType,
    val groupId: Long? = null,
    val position: Int = 0,
)

data class VirtualGroup(val id: Long, val name: String)
