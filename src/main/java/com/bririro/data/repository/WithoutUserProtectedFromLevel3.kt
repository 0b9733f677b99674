package com.bririro.data.repository

import com.bririro.data.local.entity.MovieBrowseEntity

// From level 3 upwards, user-protected movies are left out.
internal suspend fun List<MovieBrowseEntity>.withoutUserProtectedFromLevel3(
    level: Int
): List<MovieBrowseEntity> =
    if (level >= 3) this.filter { !it.isUserProtected } else this
