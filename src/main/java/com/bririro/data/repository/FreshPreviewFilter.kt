/*
 * Removes user-protected entities when the level is 3 or higher; at lower levels the input list is
 * returned as is.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.SeriesBrowseEntity

private class FreshPreviewFilter {
    suspend operator fun invoke(
        entities: List<SeriesBrowseEntity>,
        level: Int
    ): List<SeriesBrowseEntity> {
        return if (level >= 3) {
            entities.filterNot { it.isUserProtected }
        } else {
            entities
        }
    }
}
