package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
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
    fun getByCategoryPreview(providerId: Long, categoryId: Long, limit: Int): Flow<List<SeriesBrowseEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(series: List<SeriesEntity>)

    @Query("DELETE FROM series WHERE providerId = :providerId")
    suspend fun deleteByProvider(providerId: Long)

    @Query("SELECT COUNT(*) FROM series WHERE providerId = :providerId")
    suspend fun getCountSync(providerId: Long): Int
}
