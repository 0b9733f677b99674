/*
 * At level 3 or above, drops user-protected entities from search results; lower levels keep every
 * entity.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.SeriesBrowseEntity

internal fun filterSearchUnprotected(entities: List<SeriesBrowseEntity>, level: Int): List<SeriesBrowseEntity> =
    if (level >= 3) entities.filterNot { it.isUserProtected } else entities
