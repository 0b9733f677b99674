/*
 * Turns the latest values of seven upstream sources, read by position from an array, into one
 * `CategorySelectionContext` and emits it. It builds a Recent entry and an All Channels entry,
 * passes the provider categories through the display preferences for hiding and sorting, moves
 * pinned groups ahead, and assembles the final navigation order. The array positions must match
 * the order of the combined sources.
 */
package com.bririro.app.ui.screens.home

import com.bririro.app.ui.model.applyProviderCategoryDisplayPreferences
import com.bririro.app.ui.screens.home.HomeViewModel.Companion.ALL_CHANNELS_ID
import com.bririro.app.ui.screens.home.HomeViewModel.Companion.FAVORITES_ID
import com.bririro.app.ui.screens.home.HomeViewModel.Companion.RECENT_ID
import com.bririro.domain.model.Category
import com.bririro.domain.model.CategorySortMode
import com.bririro.domain.model.ContentType
import kotlinx.coroutines.flow.FlowCollector

/**
 * Implemented as a suspend function type taking the collector and the array of latest values, so
 * an instance can serve directly as a flow combining transform.
 */
internal class CategorySelectionCombiner(
            private val viewModel: HomeViewModel
        ) : suspend (FlowCollector<CategorySelectionContext>, Array<Any?>) -> Unit {
            override suspend fun invoke(
                collector: FlowCollector<CategorySelectionContext>,
                values: Array<Any?>
            ) {
                // The generic casts are unchecked, so a list with the wrong element type only
                // fails later, when its elements are used.
                @Suppress("UNCHECKED_CAST")
                val baseCategories = values[0] as List<Category>
                @Suppress("UNCHECKED_CAST")
                val standardCategories = values[1] as List<Category>
                // A null value here means that no default or last-visited category is set.
                val defaultCategoryId = values[2] as Long?
                val lastVisitedCategoryId = values[3] as Long?
                @Suppress("UNCHECKED_CAST")
                val hiddenLiveCategories = values[4] as Set<Long>
                // A non-null cast, so a null in this slot throws a `ClassCastException` on the
                // spot.
                val categorySortMode = values[5] as CategorySortMode
                @Suppress("UNCHECKED_CAST")
                val navigationPinnedIds = values[6] as Set<Long>

                // The count comes from the current UI state rather than from an input, so it only
                // refreshes when some input emits again.
                val recentCategory = Category(
                    id = RECENT_ID,
                    name = "Recent",
                    type = ContentType.LIVE,
                    isVirtual = true,
                    count = viewModel._uiState.value.recentChannels.size
                )
                val serverAllChannelsCategory = baseCategories.firstOrNull { it.id == ALL_CHANNELS_ID }
                // A server-sent All Channels entry keeps its fields, but its count leaves the hidden
                // categories out. Example: 22 over counts 10, 5 and 7 with the 7 hidden gives 15.
                val allChannelsCategory = if (serverAllChannelsCategory != null) {
                    serverAllChannelsCategory.copy(
                        count = serverAllChannelsCategory.count - baseCategories.filter {
                            it.id != ALL_CHANNELS_ID && hiddenLiveCategories.contains(it.id)
                        }.sumOf { it.count }
                    )
                } else {
                    // With no server entry, the count is built from the visible categories only.
                    // For example, counts 4 and 6 with the 6 hidden give 4.
                    Category(
                        id = ALL_CHANNELS_ID,
                        name = "All Channels",
                        type = ContentType.LIVE,
                        count = baseCategories.filter {
                            it.id != ALL_CHANNELS_ID && !hiddenLiveCategories.contains(it.id)
                        }.sumOf { it.count }
                    )
                }

                // All Channels is removed here because it is re-added at a fixed place below.
                val realCategories = baseCategories.filter {
                    it.id != ALL_CHANNELS_ID
                }
                val sortedGroups = realCategories
                    .applyProviderCategoryDisplayPreferences(
                        hiddenCategoryIds = hiddenLiveCategories,
                        sortMode = categorySortMode
                    )
                // `filter` and `filterNot` both keep the order returned above. Pinned ids with no
                // matching group are ignored.
                val pinnedGroups = sortedGroups.filter { navigationPinnedIds.contains(it.id) }
                val unpinnedGroups = sortedGroups.filterNot { navigationPinnedIds.contains(it.id) }

                // -999 is the "Favorites" pseudo-category, always listed first
                val mergedCategories = buildList {
                    // The final order is Favorites if present, Recent, the other standard
                    // categories, All Channels, pinned groups, then unpinned groups.
                    standardCategories.firstOrNull { it.id == FAVORITES_ID }?.let(::add)
                    // Added unconditionally, even when there are no recent channels.
                    add(recentCategory)
                    addAll(standardCategories.filter { it.id != FAVORITES_ID })
                    add(allChannelsCategory)
                    addAll(pinnedGroups)
                    addAll(unpinnedGroups)
                }

                // The hidden list is built from the unfiltered base categories and sorted by name,
                // whatever sort mode is chosen.
                collector.emit(
                    CategorySelectionContext(
                        categories = mergedCategories,
                        defaultCategoryId = defaultCategoryId,
                        lastVisitedCategoryId = lastVisitedCategoryId,
                        pinnedCategoryIds = navigationPinnedIds,
                        hiddenLiveCategories = baseCategories
                            .filter { it.id != ALL_CHANNELS_ID && hiddenLiveCategories.contains(it.id) }
                            .sortedBy { it.name }
                    )
                )
            }
        }
