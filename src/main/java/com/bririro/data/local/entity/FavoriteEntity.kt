/*
 * Room tables for saved items. Each favorites row ties one content id of one type to a provider.
 * It can also point through groupId at a virtual group. GroupCount receives a count per group from
 * a query.
 */
package com.bririro.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.bririro.domain.model.ContentType

/**
 * The index on (providerId, contentType) is not unique, so whether an item can be saved twice is
 * left to the code that writes rows.
 */
@Entity(tableName = "favorites", indices = [Index("providerId", "contentType")])
data class FavoriteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val providerId: Long,
    val contentId: Long,
    val contentType: ContentType,
    val groupId: Long? = null,
    val position: Int = 0,
)

/** A user-made group of one content type; its members are favorites rows carrying its id. */
@Entity(tableName = "virtual_groups", indices = [Index("providerId", "contentType")])
data class VirtualGroupEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val providerId: Long,
    val name: String,
    val contentType: ContentType,
)

/**
 * The snake_case item_count, allowed by the Suppress, lets a result column named item_count map
 * straight onto this field.
 */
@Suppress("PropertyName")
data class GroupCount(val groupId: Long, val item_count: Int)
