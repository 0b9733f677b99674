/*
 * Checks the pure settings rules with plain JUnit: how a remote version is judged against this
 * build, which update action a download state allows, the video height cap for a measured speed,
 * and the fraction read from progress text. Each test calls a top-level function with literal
 * inputs, so the tests share no state and need no order.
 */
package com.bririro.app.ui.screens.settings

import com.bririro.app.ui.components.extractProgressFraction
import com.bririro.app.update.AppUpdateActionState
import com.bririro.app.update.AppUpdateDownloadState
import com.bririro.app.update.AppUpdateDownloadStatus
import com.bririro.app.update.isRemoteVersionNewer
import com.bririro.app.update.latestAppUpdateAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** This build is version 1.0.16-debug, code 17. */
class SettingsRulesTest {
    @Test
    fun aDifferentVersionCodeDecidesElseTheVersionNumbersDo() {
        // The version codes differ (18 against 17), so the code decides and the low name "1.0.0"
        // is ignored.
        assertTrue(isRemoteVersionNewer(18, "1.0.0", null))
        // Code 16 is below 17, so even "9.9.9" is not newer.
        assertFalse(isRemoteVersionNewer(16, "9.9.9", null))
        // With no code, the names decide: 1.0.17 is above 1.0.16.
        assertTrue(isRemoteVersionNewer(null, "1.0.17", null))
        // The same code 17 falls through to the names, and 1.1 beats 1.0.16 at the second part.
        assertTrue(isRemoteVersionNewer(17, "1.1", null))
        // An equal name stays not newer, whatever the third argument carries.
        assertFalse(isRemoteVersionNewer(null, "1.0.16", "2030-01-01T00:00:00Z"))
        // 1.0.9 is not newer: part by part 9 is below 16, although as text "9" sorts after "1".
        assertFalse(isRemoteVersionNewer(null, "v1.0.9", null))
    }

    @Test
    fun theUpdateActionFollowsTheDownloadOfTheLatestVersion() {
        // Fixes the latest version at 1.0.17 and a download URL, so each case varies only the
        // state, availability or URL.
        fun action(state: AppUpdateDownloadState, available: Boolean = true, url: String? = "http://host/app.apk") =
            latestAppUpdateAction("1.0.17", url, available, state)
        // No action is offered unless an update is available and has a URL.
        assertEquals(AppUpdateActionState.None, action(AppUpdateDownloadState(), available = false))
        assertEquals(AppUpdateActionState.None, action(AppUpdateDownloadState(), url = null))
        // A finished download of an older version (1.0.15) does not count, so a fresh download is
        // offered.
        assertEquals(AppUpdateActionState.DownloadLatest, action(AppUpdateDownloadState(AppUpdateDownloadStatus.Downloaded, "1.0.15")))
        assertEquals(AppUpdateActionState.Downloading, action(AppUpdateDownloadState(AppUpdateDownloadStatus.Downloading, "1.0.17")))
        // A failed download of the latest version offers the download again.
        assertEquals(AppUpdateActionState.DownloadLatest, action(AppUpdateDownloadState(AppUpdateDownloadStatus.Failed, "1.0.17")))
        assertEquals(AppUpdateActionState.InstallLatest, action(AppUpdateDownloadState(AppUpdateDownloadStatus.Downloaded, "1.0.17")))
        // The permission flag outranks the plain install action for the same downloaded file.
        assertEquals(
            AppUpdateActionState.InstallPermissionRequired,
            action(AppUpdateDownloadState(AppUpdateDownloadStatus.Downloaded, "1.0.17", installPermissionRequired = true)),
        )
    }

    @Test
    fun theSpeedCapsTheHeightAtTheThresholds() {
        // 25 is the lowest speed that gets 2160 (24.9 gets 1080), and 2.5 is the lowest that gets
        // 480 (2.4 gets 360).
        assertEquals(listOf(2160, 1080, 1080, 720, 480, 360), listOf(25.0, 24.9, 10.0, 5.0, 2.5, 2.4).map(::recommendedMaxVideoHeight))
    }

    @Test
    fun progressTextGivesAFractionOnlyWhenItStatesOne() {
        assertEquals(0.75f, extractProgressFraction("3/4")!!, 0.001f)
        assertEquals(0.4f, extractProgressFraction("Movies 40%")!!, 0.001f)
        // A zero denominator gives null, not an infinite fraction.
        assertNull(extractProgressFraction("1/0"))
        assertNull(extractProgressFraction("Live TV"))
    }
}
