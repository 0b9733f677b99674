/*
 * Gets the custom categories for the given providers, restricted to live content, as a flow from
 * getCustomCategories.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Category
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Provider
import kotlinx.coroutines.flow.Flow

internal suspend fun EpgViewModel.transformCustomCategories(
    providers: List<Provider>
): Flow<List<Category>> {
    return getCustomCategories(providers, ContentType.LIVE)
}
