package com.bririro.data.local.entity

import androidx.room.Entity
import com.bririro.domain.model.ContentType

/** [categoryId] is the provider's id, so it is unique only per provider and content type. */
@Entity(tableName = "categories", primaryKeys = ["providerId", "type", "categoryId"])
data class CategoryEntity(
    val providerId: Long,
    val type: ContentType,
    val categoryId: Long,
    val categoryName: String,
    val isAdult: Boolean = false,
    val isUserProtected: Boolean = false,
)

@Suppress("PropertyName")
data class CategoryCount(val categoryId: Long, val item_count: Int)
