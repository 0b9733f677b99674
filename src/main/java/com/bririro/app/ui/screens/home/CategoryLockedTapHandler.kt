/*
 * Handles a tap on a category row. A locked category opens the PIN dialog with itself stored as
 * the pending unlock, and an unlocked one is selected at once. Taps are ignored in reorder mode.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.runtime.MutableState

import com.bririro.domain.model.Category

internal class CategoryLockedTapHandler(
    private val isReorderMode: Boolean,
    private val isLocked: Boolean,
    private val category: Category,
    private val viewModel: HomeViewModel,
    private val pendingUnlockCategory: MutableState<Category?>,
    private val showPinDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (isReorderMode) return
        if (isLocked) {
            pendingUnlockCategory.value = category
            showPinDialog.value = true
        } else {
            viewModel.selectCategory(category)
        }
    }
}
