/*
 * Singleton function object that returns a series' category id, which may be null.
 */
package com.bririro.app.ui.screens.series

import com.bririro.domain.model.Series

internal object SearchCategoryIdGetter : (Series) -> Long? {
    override fun invoke(series: Series): Long? = series.categoryId
}
