/*
 * Copies the five nullable release fields into a DashboardCachedUpdateRelease unchanged, with no
 * validation or defaults applied.
 */
package com.bririro.app.ui.screens.dashboard

internal class CachedReleaseBuilder {
    suspend operator fun invoke(
        latestVersionName: String?,
        latestVersionCode: Int?,
        publishedAt: String?,
        downloadUrl: String?,
        downloadSha256: String?
    ): DashboardCachedUpdateRelease = DashboardCachedUpdateRelease(
        latestVersionName = latestVersionName,
        latestVersionCode = latestVersionCode,
        publishedAt = publishedAt,
        downloadUrl = downloadUrl,
        downloadSha256 = downloadSha256
    )
}
