/*
 * Room row for one of a provider's movies, plus a check of whether its added time falls in the
 * last seven days; MovieBrowseEntity is only another name for it.
 */
package com.bririro.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.concurrent.TimeUnit

@Entity(tableName = "movies", indices = [Index("providerId", "categoryId")])
data class MovieEntity(
    @PrimaryKey val id: Long,
    val providerId: Long,
    val streamId: Long,
    val name: String,
    val categoryId: Long? = null,
    val categoryName: String? = null,
    val streamUrl: String = "",
    /** Epoch millis of the provider's "added" time. */
    val lastModified: Long = 0L,
    val logicalGroupId: String = "",
    val isUserProtected: Boolean = false,
    /** The provider's score, 0 when it sends none. */
    val rating: Float = 0f,
) {
    companion object {
        /**
         * True only for a known time (0 means none) less than 7 days before now: added 3 days ago
         * gives true, 8 days ago gives false.
         */
        fun isReleasedThisWeek(lastModified: Long): Boolean =
            lastModified > 0L && System.currentTimeMillis() - lastModified < TimeUnit.DAYS.toMillis(7)
    }
}

typealias MovieBrowseEntity = MovieEntity
