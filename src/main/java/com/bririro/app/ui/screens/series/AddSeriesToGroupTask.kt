/*
 * Runs as a suspend function value that adds one series to a group, using the series' provider,
 * the content id the view model selects for it, and the series content type.
 */
package com.bririro.app.ui.screens.series

import com.bririro.app.ui.screens.vod.updateVodGroupMembership
import com.bririro.domain.model.Category
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Series
import kotlinx.coroutines.flow.update

internal class AddSeriesToGroupTask(
    private val series: Series,
    private val viewModel: SeriesViewModel,
    private val group: Category
) : suspend () -> Unit {
    override suspend fun invoke() {
        val memberships = updateVodGroupMembership(
            providerId = series.providerId,
            contentId = viewModel.selectedRawSeriesId(series),
            groupId = group.id,
            contentType = ContentType.SERIES,
            included = true,
            favoriteRepository = viewModel.favoriteRepository
        )
        // The UI state changes only after the membership call returns, and its memberships are
        // replaced by that result.
        viewModel._uiState.update { it.copy(memberships = memberships) }
    }
}
