/*
 * Each call records the combined categories in the view model by id, then returns the built live
 * list paired with no last visited category.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.Category
import com.bririro.domain.model.CombinedCategory

internal class CategoriesFlowCombiner(private val model: PlayerViewModel) :
    suspend (List<CombinedCategory>, List<Category>) -> Pair<List<Category>, Category?>
{
    override suspend fun invoke(
        combinedCategories: List<CombinedCategory>,
        customCategories: List<Category>
    ): Pair<List<Category>, Category?> {
        // If ids repeat, associateBy keeps the last combined category.
        model.combinedCategoriesById = combinedCategories.associateBy { it.category.id }
        return buildCombinedLiveCategories(combinedCategories, customCategories) to null
    }
}
