package com.bririro.data.repository

import com.bririro.data.local.entity.MovieBrowseEntity

/**
 * Applies the level filter to a list of browse entities.
 * At level 3 and above, user-protected entries are removed; below that the list passes through unchanged.
 */
object LevelFilter {
    fun apply(
        entities: List<MovieBrowseEntity>,
        level: Int
    ): List<MovieBrowseEntity> {
        // At level 3 or above a filtered copy is returned; below it, the same list instance.
        if (level >= 3) return entities.filter { !it.isUserProtected }
        return entities
    }
}
