/*
 * Selector function that reads each movie's categoryName property.
 */
package com.bririro.app.ui.screens.movies

import com.bririro.domain.model.Movie

internal val searchCategoryNameSelector = Movie::categoryName
