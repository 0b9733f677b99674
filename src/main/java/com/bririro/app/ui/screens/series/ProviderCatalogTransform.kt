/*
 * For one provider, watches seven series data sources, reshapes the provider's category list and
 * pairs the result with the current browse query to produce SeriesCatalogParams. The provider id
 * is recorded on the view model first, then the combined dependency flow is joined with
 * searchQueryForBrowse and each resulting value is passed to the collector. Because emitAll keeps
 * collecting until the joined flow finishes, this call stays suspended for as long as those
 * sources keep running.
 */
package com.bririro.app.ui.screens.series

import com.bririro.app.ui.model.applyProviderCategoryDisplayPreferences
import com.bririro.domain.model.Category
import com.bririro.domain.model.CategorySortMode
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Favorite
import com.bririro.domain.model.Provider
import com.bririro.domain.model.ProviderType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.emitAll

internal class ProviderCatalogTransform(
    private val viewModel: SeriesViewModel,
) {
    /**
     * Extension on the collector so emitAll feeds params straight into the caller's stream; only
     * the provider's id and type are read.
     */
    suspend fun FlowCollector<SeriesCatalogParams>.transformProvider(provider: Provider) {
                    // Set before any source is collected, so the view model names this provider as
                    // active even before the first params are emitted.
                    viewModel.activeProviderId = provider.id
                    // combine waits until all seven sources have produced a value, then rebuilds
                    // the dependencies whenever any one of them emits. The lambda's array follows
                    // the argument order, index 0 for favorites through index 6 for sort mode, so
                    // reordering the arguments without changing the casts fails at runtime.
                    val dependenciesFlow = combine(
                        viewModel.favoriteRepository.getAllFavorites(
                            providerId = provider.id,
                            contentType = ContentType.SERIES
                        ),
                        viewModel.getCustomCategories(provider.id, ContentType.SERIES),
                        viewModel.seriesRepository.getCategories(provider.id),
                        viewModel.seriesRepository.getCategoryItemCounts(provider.id),
                        viewModel.seriesRepository.getLibraryCount(provider.id),
                        viewModel.preferencesRepository.getHiddenCategoryIds(provider.id, ContentType.SERIES),
                        viewModel.preferencesRepository.getCategorySortMode(provider.id, ContentType.SERIES)
                    ) { values ->
                        val normalizedProviderCategories = (values[2] as List<Category>)
                            .applyProviderCategoryDisplayPreferences(
                                hiddenCategoryIds = values[5] as Set<Long>,
                                sortMode = values[6] as CategorySortMode
                            )
                            .let { categories ->
                                if (provider.type == ProviderType.STALKER_PORTAL) {
                                    // On Stalker portals, categories flagged by
                                    // isLikelyProviderWideStalkerCategory are removed after hiding
                                    // and sorting have been applied.
                                    categories.filterNot(viewModel::isLikelyProviderWideStalkerCategory)
                                } else {
                                    categories
                                }
                            }
                        // Only the provider list is reshaped; favorites, custom categories,
                        // counts, hidden ids and sort mode are passed on as received.
                        SeriesCatalogDependencies(
                            allFavorites = values[0] as List<Favorite>,
                            customCategories = values[1] as List<Category>,
                            providerCategories = normalizedProviderCategories,
                            seriesCategoryCounts = values[3] as Map<Long, Int>,
                            fullLibraryCount = values[4] as Int,
                            hiddenCategoryIds = values[5] as Set<Long>,
                            categorySortMode = values[6] as CategorySortMode
                        )
                    }

                    // Every dependency set is paired with the latest browse query. The distinct
                    // key compares every dependency, so only an unchanged set emits nothing new.
                    emitAll(
                        dependenciesFlow.combine(viewModel.searchQueryForBrowse) { dependencies, query ->
                            SeriesCatalogParams(
                                providerId = provider.id,
                                query = query,
                                allFavorites = dependencies.allFavorites,
                                customCategories = dependencies.customCategories,
                                providerCategories = dependencies.providerCategories,
                                seriesCategoryCounts = dependencies.seriesCategoryCounts,
                                fullLibraryCount = dependencies.fullLibraryCount,
                                hiddenCategoryIds = dependencies.hiddenCategoryIds,
                                categorySortMode = dependencies.categorySortMode
                            )
                        }.distinctUntilChangedBy { params ->
                            listOf(
                                params.providerId,
                                params.query,
                                params.allFavorites,
                                params.customCategories,
                                params.providerCategories,
                                params.seriesCategoryCounts,
                                params.fullLibraryCount,
                                params.hiddenCategoryIds,
                                params.categorySortMode
                            )
                        }
                    )
    }
}
