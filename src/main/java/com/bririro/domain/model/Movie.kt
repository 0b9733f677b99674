package com.bririro.domain.model

data class Movie(
    val id: Long,
    val name: String,
    val providerId: Long = 0L,
    val streamId: Long = 0L,
    val categoryId: Long? = null,
    val categoryName: String? = null,
    val streamUrl: String = "",
    val lastModified: Long = 0L,
    /** Blank when the movie has no other versions grouped with it. */
    val logicalGroupId: String = "",
    val isFavorite: Boolean = false,
    val isUserProtected: Boolean = false,
)

data class LibraryBrowseQuery(val providerId: Long)
