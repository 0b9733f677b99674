/*
 * Keeps the shared focused-shortcut target in step with one category row's focus, so
 * BrowseShortcutKeyListener knows which category a color button should act on.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.runtime.MutableState

import com.bririro.domain.model.Category

internal class CategoryFocusChangedHandler(
    private val category: Category,
    private val focusedRemoteShortcutTarget: MutableState<FocusedRemoteShortcutTarget?>
) : (Boolean) -> Unit {
    override fun invoke(isFocused: Boolean) {
        focusedRemoteShortcutTarget.value = when {
            isFocused -> FocusedRemoteShortcutTarget.CategoryTarget(category)
            // On focus loss the target is cleared only if it still points at this category's id,
            // so a newer target set by another row or a channel is kept.
            focusedRemoteShortcutTarget.value is FocusedRemoteShortcutTarget.CategoryTarget &&
                (focusedRemoteShortcutTarget.value as FocusedRemoteShortcutTarget.CategoryTarget).category.id == category.id -> null
            else -> focusedRemoteShortcutTarget.value
        }
    }
}
