package com.bririro.data.repository

import com.bririro.data.local.entity.SeriesBrowseEntity

/**
 * Below level 3, including zero or negative levels, nothing is removed.
 */
private class SeriesCategoryLevelFilter {
    // From level 3 upwards, user-protected series are hidden.
    operator fun invoke(entities: List<SeriesBrowseEntity>, level: Int): List<SeriesBrowseEntity> =
        if (level >= 3) entities.filterNot { it.isUserProtected } else entities
}
