/*
 * Orders episodes by episode number, lowest first, for sorting episode lists.
 */
package com.bririro.app.ui.screens.series

import com.bririro.domain.model.Episode

class EpisodeNumberComparator : Comparator<Episode> {

    override fun compare(a: Episode, b: Episode): Int {
        return compareValues(a.episodeNumber, b.episodeNumber)
    }
}
