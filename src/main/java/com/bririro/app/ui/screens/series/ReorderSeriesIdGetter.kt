/*
 * Function value that maps a series to its own id, which is never null.
 */
package com.bririro.app.ui.screens.series

import com.bririro.domain.model.Series

internal val reorderSeriesIdGetter: (Series) -> Long = { it.id }
