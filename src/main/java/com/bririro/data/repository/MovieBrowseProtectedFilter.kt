/*
 * Drops user-protected movie browse entities when the level is 3 or above; lower levels pass
 * everything through.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.MovieBrowseEntity

internal class MovieBrowseProtectedFilter {
    suspend fun invoke(
        entities: List<MovieBrowseEntity>,
        level: Int
    ): List<MovieBrowseEntity> {
        // The threshold is inclusive, so level 2 returns the input list as is, while level 3
        // removes every protected entry.
        if (level >= 3) {
            return entities.filter { entity -> !entity.isUserProtected }
        }
        return entities
    }
}
