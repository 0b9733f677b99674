/*
 * Queries the series table for category previews, paging, counts, top and fresh lists, search and
 * removal. Reads return SeriesBrowseEntity Flows. Lists sorted by name ignore case and use id as a
 * tie-break. Writes go through insertAll with REPLACE.
 */
package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.bririro.data.local.entity.CategoryCount
import com.bririro.data.local.entity.SeriesBrowseEntity
import com.bririro.data.local.entity.SeriesEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SeriesDao {
    @Query(
        """
        SELECT * FROM series WHERE providerId = :providerId AND categoryId = :categoryId
        ORDER BY name COLLATE NOCASE, id LIMIT :limit
        """
    )
    /**
     * Sorted by name, so this preview takes the alphabetically first titles of the category.
     */
    fun getByCategoryPreview(providerId: Long, categoryId: Long, limit: Int): Flow<List<SeriesBrowseEntity>>

    // The versions of one logical group count as one title, unless every duplicate is shown.
    @Query("SELECT COUNT(DISTINCT CASE WHEN logicalGroupId = '' OR :showAll THEN '#' || id ELSE logicalGroupId END) FROM series WHERE providerId = :providerId")
    fun getCount(providerId: Long, showAll: Boolean): Flow<Int>

    /**
     * Uses the same key as getCount. Example: series 1 and 2 in group 'x' plus ungrouped series 3
     * in one category count as 2, or as 3 when showAll is true.
     */
    @Query(
        """
        SELECT categoryId, COUNT(DISTINCT CASE WHEN logicalGroupId = '' OR :showAll THEN '#' || id ELSE logicalGroupId END) AS item_count FROM series
        WHERE providerId = :providerId AND categoryId IS NOT NULL GROUP BY categoryId
        """
    )
    fun getCategoryCounts(providerId: Long, showAll: Boolean): Flow<List<CategoryCount>>

    @Query("SELECT * FROM series WHERE providerId = :providerId AND rating > 0 ORDER BY rating DESC, id LIMIT :limit")
    fun getTopRated(providerId: Long, limit: Int): Flow<List<SeriesBrowseEntity>>

    @Query("SELECT * FROM series WHERE providerId = :providerId ORDER BY lastModified DESC, id LIMIT :limit")
    fun getFresh(providerId: Long, limit: Int): Flow<List<SeriesBrowseEntity>>

    @Query("SELECT * FROM series WHERE id IN (:ids)")
    fun getByIds(ids: List<Long>): Flow<List<SeriesBrowseEntity>>

    /**
     * There is no ESCAPE clause, so every % or _ in pattern acts as a wildcard.
     */
    @Query("SELECT * FROM series WHERE providerId = :providerId AND name LIKE :pattern ORDER BY name COLLATE NOCASE, id")
    fun search(providerId: Long, pattern: String): Flow<List<SeriesBrowseEntity>>

    @Query(
        """
        SELECT * FROM series WHERE providerId = :providerId AND categoryId = :categoryId
        ORDER BY name COLLATE NOCASE, id LIMIT :limit OFFSET :offset
        """
    )
    fun getByCategoryPage(providerId: Long, categoryId: Long, limit: Int, offset: Int): Flow<List<SeriesBrowseEntity>>

    @Query("SELECT * FROM series WHERE providerId = :providerId AND logicalGroupId = :logicalGroupId ORDER BY id")
    suspend fun getByLogicalGroupId(providerId: Long, logicalGroupId: String): List<SeriesBrowseEntity>

    /**
     * REPLACE deletes the conflicting row and inserts the new one. The stored row then holds only
     * the new entity's values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(series: List<SeriesEntity>)

    @Query("DELETE FROM series WHERE providerId = :providerId")
    suspend fun deleteByProvider(providerId: Long)

    @Query("SELECT id FROM series WHERE providerId = :providerId")
    suspend fun getIdsByProvider(providerId: Long): List<Long>

    @Query("DELETE FROM series WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    /**
     * Counts every row and ignores logical groups, unlike getCount.
     */
    @Query("SELECT COUNT(*) FROM series WHERE providerId = :providerId")
    fun getRawCount(providerId: Long): Flow<Int>
}
