package com.bririro.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** [seriesId] is the provider's id; [id] is the app's. */
@Entity(tableName = "series", indices = [Index("providerId", "categoryId")])
data class SeriesEntity(
    @PrimaryKey val id: Long,
    val providerId: Long,
    val seriesId: Long,
    val name: String,
    val categoryId: Long? = null,
    val categoryName: String? = null,
    val releaseDate: String? = null,
    val logicalGroupId: String = "",
    val isUserProtected: Boolean = false,
    /** The provider's score, 0 when it sends none. */
    val rating: Float = 0f,
    /** Epoch millis of the provider's last update. */
    val lastModified: Long = 0L,
)

typealias SeriesBrowseEntity = SeriesEntity
