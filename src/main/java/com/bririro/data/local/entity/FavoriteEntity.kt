package com.bririro.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.bririro.domain.model.ContentType

@Entity(tableName = "favorites", indices = [Index("providerId", "contentType")])
data class FavoriteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val providerId: Long,
    val contentId: Long,
    val contentType: ContentType,
    val groupId: Long? = null,
    val position: Int = 0,
)
