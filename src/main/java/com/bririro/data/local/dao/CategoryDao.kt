/*
 * Room queries for the categories table, keyed per provider and content type, including reads and
 * writes of the user-protected flag.
 */
package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.bririro.data.local.entity.CategoryEntity
import com.bririro.domain.model.ContentType
import kotlinx.coroutines.flow.Flow

@Dao
interface CategoryDao {
    /**
     * REPLACE on the (providerId, type, categoryId) key overwrites a category with the whole new
     * row, so isUserProtected becomes whatever the new entity carries; getUserProtectedIds, read
     * beforehand, gives the ids to mark again.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(categories: List<CategoryEntity>)

    @Query("DELETE FROM categories WHERE providerId = :providerId")
    suspend fun deleteByProvider(providerId: Long)

    @Query("DELETE FROM categories WHERE providerId = :providerId AND type = :type")
    suspend fun deleteByProviderAndType(providerId: Long, type: ContentType)

    /**
     * rowid order keeps categories in the order their rows were written.
     */
    @Query("SELECT * FROM categories WHERE providerId = :providerId AND type = :type ORDER BY rowid")
    fun getByProviderAndType(providerId: Long, type: ContentType): Flow<List<CategoryEntity>>

    @Query("UPDATE categories SET isUserProtected = :isProtected WHERE providerId = :providerId AND type = :type AND categoryId = :categoryId")
    suspend fun setUserProtected(providerId: Long, type: ContentType, categoryId: Long, isProtected: Boolean)

    /**
     * Pairs with setUserProtected: read before rows are replaced, and the ids it returns can be
     * marked again afterwards.
     */
    @Query("SELECT categoryId FROM categories WHERE providerId = :providerId AND type = :type AND isUserProtected = 1")
    suspend fun getUserProtectedIds(providerId: Long, type: ContentType): List<Long>

    @Query("SELECT COUNT(*) FROM categories WHERE providerId = :providerId AND type = :type")
    suspend fun getCount(providerId: Long, type: ContentType): Int
}
