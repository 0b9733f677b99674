package com.bririro.data.repository

import com.bririro.data.local.entity.CategoryEntity
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.Series
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

internal class CategoryPreviewRowsProducer(
    private val repository: SeriesRepositoryImpl,
    private val providerId: Long,
    private val filteredCategories: List<CategoryEntity>,
    private val limitPerCategory: Int,
    private val level: Int
) {
    suspend fun produce(scope: ProducerScope<Map<Long, List<Series>>>) {
        val provider = repository.providerDao.getById(providerId)
        // Stalker portals expose wildcard categories that are left out of the preview rows
        val previewCategories = if (provider?.type == ProviderType.STALKER_PORTAL) {
            // The type check above guarantees the provider is non-null here.
            val stalkerProvider = repository.createStalkerProvider(providerId, provider!!)
            filteredCategories.filterNot {
                stalkerProvider.isWildcardCategory(ContentType.SERIES, it.categoryId)
            }
        } else {
            filteredCategories
        }
        // An empty map is sent once and the combine below is skipped when no preview categories
        // remain.
        if (previewCategories.isEmpty()) {
            scope.send(emptyMap())
            return
        }

        // Only Xtream Codes and Stalker portals start a background load per category, on IO. Each
        // load is a child of the producer scope, so closing that scope cancels them.
        if (provider?.type == ProviderType.XTREAM_CODES ||
            provider?.type == ProviderType.STALKER_PORTAL
        ) {
            previewCategories.forEach { category ->
                scope.launch(Dispatchers.IO) {
                    loadCategoryPreview(
                        repository = repository,
                        providerId = providerId,
                        category = category,
                        limitPerCategory = limitPerCategory
                    )
                }
            }
        }

        // Rows re-emit whenever any category's database preview (at most limitPerCategory rows) or
        // the presentation settings change.
        combine(
            combineCategoryFlows(
                previewCategories.map { category ->
                    repository.seriesDao.getByCategoryPreview(providerId, category.categoryId, limitPerCategory)
                        .categoryPreviewFlow(level, category)
                }.toTypedArray()
            ),
            repository.seriesPresentationSettingsFlow,
            categoryPreviewTransform(limitPerCategory)
        ).collect(scope.categoryPreviewCollector())
    }

}
