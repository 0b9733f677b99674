/*
 * Draws one row of the guide's category list inside a lazy list. An instance holds the category
 * list, the selected category id, the parental-control level and a click callback, and its
 * LazyItemScope invoke extension is called once per index. A row is tinted and shows a jump label
 * when its category id equals the selected id. It shows either a parental-control label or a
 * channel count. Only the row holding the first filtered category gets the shared focus requester,
 * so callers can move focus to it. Clicking a row passes its category to the callback.
 */
package com.bririro.app.ui.screens.epg

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.bririro.app.R
import com.bririro.app.ui.interaction.TvClickableSurface
import com.bririro.app.ui.theme.focusBorder
import com.bririro.app.ui.theme.onSurface
import com.bririro.app.ui.theme.onSurfaceDim
import com.bririro.app.ui.theme.primary
import com.bririro.app.ui.theme.surfaceHighlight
import com.bririro.domain.model.Category

/**
 * Rows are read from items by index, while filteredCategories is used only to find which row gets
 * the focus requester.
 */
internal class GuideCategoryItemContent(
    private val items: List<Category>,
    private val selectedCategoryId: Long,
    private val parentalControlLevel: Int,
    private val filteredCategories: List<Category>,
    private val firstCategoryFocusRequester: FocusRequester,
    private val onCategorySelected: (Category) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val category = items[index]
        // This is true for the selected category, whatever the D-pad focus is.
        val focused = category.id == selectedCategoryId
        val locked = isGuideCategoryLocked(category, parentalControlLevel)
        // If filteredCategories is empty, firstOrNull gives null and no row matches. The same
        // happens if its first entry is not in items, so no row gets the requester.
        val isFirstCategory = category.id == filteredCategories.firstOrNull()?.id
        val categoryItemModifier = if (isFirstCategory) Modifier.focusRequester(firstCategoryFocusRequester) else Modifier

        TvClickableSurface(
            onClick = remember(onCategorySelected, category) { { onCategorySelected(category) } },
            modifier = categoryItemModifier,
            shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(14.dp)),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = if (focused) primary.copy(alpha = 0.18f) else surfaceHighlight,
                contentColor = if (focused) primary else onSurface,
                focusedContainerColor = if (focused) primary.copy(alpha = 0.22f) else surfaceHighlight,
                focusedContentColor = if (focused) primary else onSurface
            ),
            border = ClickableSurfaceDefaults.border(
                focusedBorder = Border(border = BorderStroke(2.dp, focusBorder), shape = RoundedCornerShape(14.dp))
            ),
            scale = ClickableSurfaceDefaults.scale(focusedScale = 1f)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = category.name,
                        color = if (focused) primary else onSurface,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The lock label wins over the count, so a locked category never shows its
                    // count. A count of zero or below shows no second line.
                    if (locked) {
                        Text(
                            text = stringResource(R.string.settings_parental_control),
                            color = onSurfaceDim,
                            style = MaterialTheme.typography.bodySmall
                        )
                    } else if (category.count > 0) {
                        Text(
                            text = "${category.count} channels",
                            color = onSurfaceDim,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // Only the selected row shows the jump label, placed at the far end by
                // SpaceBetween.
                if (focused) {
                    Text(
                        text = stringResource(R.string.epg_jump_now),
                        color = primary,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }
        }
    }
}
