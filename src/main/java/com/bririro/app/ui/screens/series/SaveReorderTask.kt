/*
 * Suspend task that saves the order of a category's series through the shared VOD reorder helper,
 * keying each series by its id.
 */
package com.bririro.app.ui.screens.series

import com.bririro.app.ui.screens.vod.saveVodReorder
import com.bririro.domain.model.Category
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Series

internal class SaveReorderTask(
    private val viewModel: SeriesViewModel,
    private val category: Category,
    private val currentList: List<Series>
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            // When no provider is active, the task ends without calling the save helper.
            val providerId = viewModel.activeProviderId ?: return
            saveVodReorder(
                providerId = providerId,
                category = category,
                items = currentList,
                contentType = ContentType.SERIES,
                favoriteRepository = viewModel.favoriteRepository,
            ) { series -> series.id }
        } catch (e: Exception) {
            // Failures while saving the order are ignored.
        }
    }
}
