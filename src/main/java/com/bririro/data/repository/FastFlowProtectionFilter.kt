package com.bririro.data.repository

import com.bririro.data.local.entity.MovieBrowseEntity

/** Drops user-protected entries when the parental control level is 3 or higher. */
private val FastFlowProtectionFilter: suspend (List<MovieBrowseEntity>, Int) -> List<MovieBrowseEntity> =
    { entities, level -> if (level >= 3) entities.filter { !it.isUserProtected } else entities }
