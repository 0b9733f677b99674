/*
 * Builds the dashboard update notice from a cached release, returning null unless a non-blank
 * version name exists and isRemoteVersionNewer confirms it, and taking the notice's action from
 * latestAppUpdateAction with the current download state.
 */
package com.bririro.app.ui.screens.dashboard

import com.bririro.app.update.AppUpdateDownloadState
import com.bririro.app.update.isRemoteVersionNewer
import com.bririro.app.update.latestAppUpdateAction

internal class UpdateNoticeBuilder {
    suspend operator fun invoke(
        release: DashboardCachedUpdateRelease,
        downloadState: AppUpdateDownloadState
    ): DashboardUpdateNotice? {
        // A blank name such as "  " counts as missing and yields no notice.
        val latestVersionName = release.latestVersionName?.takeIf { it.isNotBlank() } ?: return null
        val updateAvailable = isRemoteVersionNewer(
            remoteVersionCode = release.latestVersionCode,
            remoteVersionName = latestVersionName,
            remotePublishedAt = release.publishedAt
        )

        if (!updateAvailable) {
            return null
        }

        // updateAvailable is always true at this point, because the false case returned above.
        return DashboardUpdateNotice(
            latestVersionName = latestVersionName,
            latestVersionSha256 = release.downloadSha256,
            action = latestAppUpdateAction(
                latestVersionName = latestVersionName,
                releaseUrl = release.downloadUrl,
                updateAvailable = updateAvailable,
                downloadState = downloadState
            )
        )
    }
}
