/*
 * Selector function that reads each movie's categoryId property.
 */
package com.bririro.app.ui.screens.movies

import com.bririro.domain.model.Movie

internal val searchCategoryIdSelector = Movie::categoryId
