package com.bririro.app.ui.screens.home

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class CategorySelectionCollector(private val model: HomeViewModel) : FlowCollector<CategorySelectionContext> {
        override suspend fun emit(value: CategorySelectionContext) {
            val categories = value.categories
            // Each new category list clears reorder mode and the channel selection.
            model._uiState.update {
                it.copy(
                    categories = categories,
                    reorderCategory = null,
                    isReorderMode = false,
                    selectedChannelIds = emptySet()
                )
            }
            val currentSelected = model._uiState.value.selectedCategory
            // With no selection, or a selection missing from the new list, prefer id -999L, else
            // the first category. An empty list leaves a vanished selection in place.
            if (currentSelected == null && categories.isNotEmpty()) {
                val favoritesCat = categories.find { it.id == -999L }
                if (favoritesCat != null) model.selectCategory(favoritesCat)
                else model.selectCategory(categories.first())
            } else if (currentSelected != null && categories.none { it.id == currentSelected.id }) {
                val favoritesCat = categories.find { it.id == -999L }
                if (favoritesCat != null) model.selectCategory(favoritesCat)
                else if (categories.isNotEmpty()) model.selectCategory(categories.first())
            }
        }
    }
