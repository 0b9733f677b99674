/*
 * Queries the movies table for browsing, paging, previews, counts, search and removal by provider
 * or by id. Reads return MovieBrowseEntity lists as Flows that re-emit when the table changes.
 * Name ordering ignores case and uses id as a tie-break, so equal names keep a fixed order across
 * pages. getIdsByProvider and deleteByIds allow removing a chosen subset of a provider's rows.
 */
package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.bririro.data.local.entity.CategoryCount
import com.bririro.data.local.entity.MovieBrowseEntity
import com.bririro.data.local.entity.MovieEntity
import kotlinx.coroutines.flow.Flow

/** The Unprotected queries leave out user-protected titles. */
@Dao
interface MovieDao {
    @Query("SELECT * FROM movies WHERE providerId = :providerId AND categoryId = :categoryId ORDER BY name COLLATE NOCASE, id")
    fun getByCategory(providerId: Long, categoryId: Long): Flow<List<MovieBrowseEntity>>

    @Query(
        """
        SELECT * FROM movies
        WHERE providerId = :providerId AND categoryId = :categoryId AND isUserProtected = 0
        ORDER BY name COLLATE NOCASE, id
        """
    )
    fun getByCategoryUnprotected(providerId: Long, categoryId: Long): Flow<List<MovieBrowseEntity>>

    @Query("SELECT * FROM movies WHERE providerId = :providerId ORDER BY name COLLATE NOCASE, id")
    fun getByProvider(providerId: Long): Flow<List<MovieBrowseEntity>>

    @Query("SELECT * FROM movies WHERE providerId = :providerId AND isUserProtected = 0 ORDER BY name COLLATE NOCASE, id")
    fun getByProviderUnprotected(providerId: Long): Flow<List<MovieBrowseEntity>>

    /**
     * Offset paging: limit 50 with offset 100 returns the third page of 50. Rows inserted or
     * deleted between calls can shift items from one page to the next.
     */
    @Query("SELECT * FROM movies WHERE providerId = :providerId ORDER BY name COLLATE NOCASE, id LIMIT :limit OFFSET :offset")
    fun getByProviderPage(providerId: Long, limit: Int, offset: Int): Flow<List<MovieBrowseEntity>>

    @Query(
        """
        SELECT * FROM movies WHERE providerId = :providerId AND categoryId = :categoryId
        ORDER BY name COLLATE NOCASE, id LIMIT :limit OFFSET :offset
        """
    )
    fun getByCategoryPage(providerId: Long, categoryId: Long, limit: Int, offset: Int): Flow<List<MovieBrowseEntity>>

    /** The newest titles of one category. */
    @Query(
        """
        SELECT * FROM movies WHERE providerId = :providerId AND categoryId = :categoryId
        ORDER BY lastModified DESC, id LIMIT :limit
        """
    )
    fun getByCategoryPreview(providerId: Long, categoryId: Long, limit: Int): Flow<List<MovieBrowseEntity>>

    // The versions of one logical group count as one title, unless every duplicate is shown.
    @Query("SELECT COUNT(DISTINCT CASE WHEN logicalGroupId = '' OR :showAll THEN '#' || id ELSE logicalGroupId END) FROM movies WHERE providerId = :providerId")
    fun getCount(providerId: Long, showAll: Boolean): Flow<Int>

    /**
     * Uses the same distinct key as getCount. An ungrouped row counts as '#' followed by its id,
     * and the '#' keeps id 3 apart from a group named '3'. Example: ids 1 and 2 in group 'a' plus
     * ungrouped id 3 count as 2, or as 3 when showAll is true. Movies with a null categoryId are
     * left out.
     */
    @Query(
        """
        SELECT categoryId, COUNT(DISTINCT CASE WHEN logicalGroupId = '' OR :showAll THEN '#' || id ELSE logicalGroupId END) AS item_count FROM movies
        WHERE providerId = :providerId AND categoryId IS NOT NULL GROUP BY categoryId
        """
    )
    fun getCategoryCounts(providerId: Long, showAll: Boolean): Flow<List<CategoryCount>>

    /**
     * Movies with a rating of 0 or below, or a null rating, are left out.
     */
    @Query("SELECT * FROM movies WHERE providerId = :providerId AND rating > 0 ORDER BY rating DESC, id LIMIT :limit")
    fun getTopRated(providerId: Long, limit: Int): Flow<List<MovieBrowseEntity>>

    @Query("SELECT * FROM movies WHERE providerId = :providerId ORDER BY lastModified DESC, id LIMIT :limit")
    fun getFresh(providerId: Long, limit: Int): Flow<List<MovieBrowseEntity>>

    /**
     * There is no ORDER BY, so rows do not follow the order of ids.
     */
    @Query("SELECT * FROM movies WHERE id IN (:ids)")
    fun getByIds(ids: List<Long>): Flow<List<MovieBrowseEntity>>

    @Query("SELECT * FROM movies WHERE providerId = :providerId AND logicalGroupId = :logicalGroupId ORDER BY id")
    suspend fun getByLogicalGroupId(providerId: Long, logicalGroupId: String): List<MovieBrowseEntity>

    /**
     * There is no ESCAPE clause, so every % or _ in pattern acts as a wildcard. SQLite's LIKE
     * ignores ASCII case.
     */
    @Query("SELECT * FROM movies WHERE providerId = :providerId AND name LIKE :pattern ORDER BY name COLLATE NOCASE, id")
    fun search(providerId: Long, pattern: String): Flow<List<MovieBrowseEntity>>

    /**
     * Upsert updates a row whose primary key already exists and inserts any other row.
     */
    @Upsert
    suspend fun upsertAll(movies: List<MovieEntity>)

    @Query("DELETE FROM movies WHERE providerId = :providerId")
    suspend fun deleteByProvider(providerId: Long)

    @Query("SELECT id FROM movies WHERE providerId = :providerId")
    suspend fun getIdsByProvider(providerId: Long): List<Long>

    @Query("DELETE FROM movies WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)
}
