/*
 * Records this category's id as the last focused category, replacing any earlier value.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.runtime.MutableState

import com.bririro.domain.model.Category

internal class FocusCategoryAction(
    private val category: Category,
    private val lastFocusedCategoryId: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        lastFocusedCategoryId.value = category.id
    }
}
