/*
 * Opens the options menu for a category, but does nothing in reorder mode or when the category is
 * locked.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.runtime.MutableState

import com.bririro.domain.model.Category

internal class CategoryOptionsAction(
    private val isReorderMode: Boolean,
    private val isLocked: Boolean,
    private val viewModel: HomeViewModel,
    private val category: Category,
    private val preferredRestoreTarget: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        if (isReorderMode || isLocked) return
        // Marks CATEGORY as the preferred restore target before the options are shown.
        preferredRestoreTarget.value = "CATEGORY"
        viewModel.showCategoryOptions(category)
    }
}
