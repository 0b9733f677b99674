/*
 * Unless showAll is true, returns a copy without any category whose id is ALL_CHANNELS_ID;
 * otherwise returns the receiver unchanged.
 */
package com.bririro.app.ui.screens.home

import com.bririro.app.ui.screens.home.HomeViewModel.Companion.ALL_CHANNELS_ID

internal suspend fun CategorySelectionContext.excludeAllCategory(showAll: Boolean): CategorySelectionContext {
    return if (!showAll) {
        copy(categories = categories.filterNot { it.id == ALL_CHANNELS_ID })
    } else {
        this
    }
}
