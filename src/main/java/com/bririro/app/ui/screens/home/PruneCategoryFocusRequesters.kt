/*
 * Removes map entries whose category id is absent from the current category list, so requesters
 * for deleted categories are dropped.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

internal fun pruneCategoryFocusRequesters(
    categoryFocusRequesters: MutableMap<Long, FocusRequester>,
    uiState: State<HomeUiState>
) {
    val categoryIds = uiState.value.categories.mapTo(linkedSetOf()) { it.id }
    categoryFocusRequesters.keys.retainAll(categoryIds)
}
