/*
 * Singleton function object that returns a series' category name, which may be null.
 */
package com.bririro.app.ui.screens.series

import com.bririro.domain.model.Series

internal object SearchCategoryNameGetter : (Series) -> String? {
    override fun invoke(series: Series): String? = series.categoryName
}
