/*
 * Writes each emitted pair into the view model: the list into availableCategoriesFlow and the last
 * visited category, possibly null, into _lastVisitedCategory.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.Category
import kotlinx.coroutines.flow.FlowCollector

internal class LastVisitedCategoryCollector(
    private val model: PlayerViewModel) : FlowCollector<Pair<List<Category>, Category?>>
{
    override suspend fun emit(pair: Pair<List<Category>, Category?>) {
        val (allCategories, lastVisited) = pair

        model.availableCategoriesFlow.value = allCategories
        model._lastVisitedCategory.value = lastVisited
    }
}
