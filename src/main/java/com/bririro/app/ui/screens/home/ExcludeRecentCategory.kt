/*
 * Unless showRecent is true, returns a copy without any category whose id is RECENT_ID; otherwise
 * returns the receiver unchanged.
 */
package com.bririro.app.ui.screens.home

import com.bririro.app.ui.screens.home.HomeViewModel.Companion.RECENT_ID

internal suspend fun CategorySelectionContext.excludeRecentCategory(showRecent: Boolean): CategorySelectionContext {
    return if (!showRecent) {
        copy(categories = categories.filterNot { it.id == RECENT_ID })
    } else {
        this
    }
}
