/*
 * Pairs the number of non-null channel slots with a slot limit, which is 2 in centered compact
 * layout and 4 otherwise.
 */
package com.bririro.app.ui.screens.home

import com.bririro.domain.model.Channel

internal fun List<Channel?>.countSlotsAndLimit(centeredCompactLayoutEnabled: Boolean): Pair<Int, Int> {
    val limit = if (centeredCompactLayoutEnabled) 2 else 4
    return count { it != null } to limit
}
