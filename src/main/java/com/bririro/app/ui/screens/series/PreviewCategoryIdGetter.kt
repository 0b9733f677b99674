/*
 * Function value that reads a series' category id, which may be null.
 */
package com.bririro.app.ui.screens.series

import com.bririro.domain.model.Series

internal val previewCategoryIdGetter: (Series) -> Long? = { series -> series.categoryId }
