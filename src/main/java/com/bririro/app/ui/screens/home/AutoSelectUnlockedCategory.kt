/*
 * When the selected category is locked, this switches the selection to the first unlocked category
 * in list order; nothing changes in reorder mode, with no selection, or when every category is
 * locked.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.runtime.State
import com.bririro.domain.model.Category

internal fun autoSelectUnlockedCategory(
    isReorderMode: Boolean,
    isCategoryLocked: (Category) -> Boolean,
    viewModel: HomeViewModel,
    uiState: State<HomeUiState>
) {
    if (isReorderMode) {
        return
    }
    val selectedCategory = uiState.value.selectedCategory ?: return
    if (!isCategoryLocked(selectedCategory)) {
        return
    }
    val firstUnlocked = uiState.value.categories.firstOrNull { category ->
        !isCategoryLocked(category)
    } ?: return
    if (firstUnlocked.id != selectedCategory.id) {
        viewModel.selectCategory(firstUnlocked)
    }
}
