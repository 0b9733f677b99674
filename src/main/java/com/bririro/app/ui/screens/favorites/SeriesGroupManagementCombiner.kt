/*
 * Pairs each series group with its favorite count to build management rows, with isPromoted fixed
 * at false. Its two-argument suspend shape fits combine over a groups flow and a counts flow.
 */
package com.bririro.app.ui.screens.favorites

import com.bririro.domain.model.VirtualGroup

internal class SeriesGroupManagementCombiner : suspend (List<VirtualGroup>, Map<Long, Int>) -> List<SavedGroupManagementUiModel> {
    override suspend fun invoke(
        seriesGroups: List<VirtualGroup>,
        seriesCounts: Map<Long, Int>
    ): List<SavedGroupManagementUiModel> {
        val collection = mutableListOf<SavedGroupManagementUiModel>()
        for (item in seriesGroups) {
            // Groups missing from the count map get a count of 0.
            val count = seriesCounts[item.id] ?: 0
            collection.add(
                SavedGroupManagementUiModel(
                    group = item,
                    favoriteCount = count,
                    isPromoted = false
                )
            )
        }
        return collection
    }
}
