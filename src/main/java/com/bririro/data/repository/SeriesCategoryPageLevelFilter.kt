package com.bririro.data.repository

import com.bririro.data.local.entity.SeriesBrowseEntity

/**
 * Filtering keeps the original order, and an empty input list yields an empty result.
 */
private class SeriesCategoryPageLevelFilter {
    // From level 3 upwards, user-protected series are hidden.
    operator fun invoke(entities: List<SeriesBrowseEntity>, level: Int): List<SeriesBrowseEntity> =
        if (level >= 3) entities.filterNot { it.isUserProtected } else entities
}
