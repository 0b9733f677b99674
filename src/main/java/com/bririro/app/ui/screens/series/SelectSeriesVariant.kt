package com.bririro.app.ui.screens.series

import com.bririro.domain.model.Series

suspend fun runSeriesVariantSelection(
    viewModel: SeriesDetailViewModel,
    currentSeries: Series,
    rawSeriesId: Long
) {
    // Remember the chosen variant only when the series belongs to a logical group
    currentSeries.logicalGroupId.takeIf { it.isNotBlank() }?.let { logicalGroupId ->
        viewModel.preferencesRepository.setPreferredVodVariant(currentSeries.providerId, logicalGroupId, rawSeriesId)
    }
    // Loading runs even when no preference is saved, so ungrouped series still switch variants.
    viewModel.loadSeriesDetailsForProvider(currentSeries.providerId, rawSeriesId)
}
