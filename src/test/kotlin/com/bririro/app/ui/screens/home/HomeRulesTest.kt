/*
 * Plain JVM tests with no Android runner. They check ChannelDisplayRules' filtering and numbering
 * for several category kinds, and LiveTvModeMapper turning a stored value, or none, into a
 * LiveTvChannelMode.
 */
package com.bririro.app.ui.screens.home

import com.bririro.app.ui.model.LiveTvChannelMode
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.ChannelNumberingMode
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class HomeRulesTest {
    /**
     * Four channels across providers 1 and 2, with stored numbers 7 to 10. Only "Adult" is flagged
     * adult.
     */
    private val channels = listOf(
        Channel(1, "One", providerId = 1, number = 7),
        Channel(2, "Two", providerId = 2, number = 8),
        Channel(3, "Adult", providerId = 2, number = 9, isAdult = true),
        Channel(4, "Four", providerId = 2, number = 10),
    )

    /**
     * Applies the rules for a category with the given id and returns name-and-number pairs for
     * comparison.
     */
    private fun shown(categoryId: Long, numbering: ChannelNumberingMode, sourceProviderId: Long?, level: Int) =
        ChannelDisplayRules(Category(categoryId, name = "c")).apply(channels, numbering, sourceProviderId, level).map { it.name to it.number }

    @Test
    fun numberingFollowsTheMemberFilterAndMixedListsLeaveRestrictedChannelsOut() {
        // In category 5, filtered to provider 2, GROUP numbering renumbers the remaining three by
        // position (1, 2, 3), and Adult stays at level 1.
        assertEquals(listOf("Two" to 1, "Adult" to 2, "Four" to 3), shown(5, ChannelNumberingMode.GROUP, 2, 1))
        // All Channels is a mixed list: at level 1 Adult is left out, and PROVIDER numbering keeps
        // the stored 7, 8 and 10.
        assertEquals(listOf("One" to 7, "Two" to 8, "Four" to 10), shown(HomeViewModel.ALL_CHANNELS_ID, ChannelNumberingMode.PROVIDER, null, 1))
        // At level 0 Adult stays even in Recent, and HIDDEN numbering gives every channel 0.
        assertEquals(listOf("One" to 0, "Two" to 0, "Adult" to 0, "Four" to 0), shown(HomeViewModel.RECENT_ID, ChannelNumberingMode.HIDDEN, null, 0))
    }

    @Test
    fun anUnsetLiveTvModeStartsInTheDefaultMode() = runBlocking {
        // The mapper emits into the outer flow's collector, so `toList` gathers one mode per
        // stored value: null yields the default, and "PRO" yields PRO.
        val modes = flow<Any?> { flowOf(null, "PRO").collect(LiveTvModeMapper(this, LiveTvChannelMode)) }.toList()
        assertEquals(listOf(LiveTvChannelMode.COMFORTABLE, LiveTvChannelMode.PRO), modes)
    }
}
