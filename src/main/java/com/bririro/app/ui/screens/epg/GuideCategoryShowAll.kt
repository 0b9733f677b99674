/*
 * Returns a copy of the category data with only showAll replaced.
 */
package com.bririro.app.ui.screens.epg

internal fun GuideCategoryData.withShowAll(showAll: Boolean): GuideCategoryData = copy(showAll = showAll)
