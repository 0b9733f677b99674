package com.bririro.app.update

import com.bririro.app.BuildConfig
import java.time.Instant

enum class AppUpdateDownloadStatus { Idle, Downloading, Downloaded, Failed }

/** The release file of the update server. */
data class AppUpdateRelease(
    val latestVersionName: String,
    val latestVersionCode: Int?,
    val publishedAt: String?,
    val downloadUrl: String?,
    val downloadSha256: String?,
)

/**
 * A different version code decides; without one, or with the same one, the numbers of the version
 * names do ("-debug" and other suffixes aside); with the same name, a release published after this
 * build was made.
 */
fun isRemoteVersionNewer(remoteVersionCode: Int?, remoteVersionName: String, remotePublishedAt: String?): Boolean {
    if (remoteVersionCode != null && remoteVersionCode != BuildConfig.VERSION_CODE) return remoteVersionCode > BuildConfig.VERSION_CODE
    val remote = versionNumbers(remoteVersionName)
    val current = versionNumbers(BuildConfig.VERSION_NAME)
    for (i in 0 until maxOf(remote.size, current.size)) {
        val difference = remote.getOrElse(i) { 0 } - current.getOrElse(i) { 0 }
        if (difference != 0) return difference > 0
    }
    val published = remotePublishedAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: return false
    return BuildConfig.BUILD_TIMESTAMP_UTC > 0L && published > BuildConfig.BUILD_TIMESTAMP_UTC
}

private fun versionNumbers(name: String): List<Int> =
    name.trim().removePrefix("v").substringBefore('-').split('.').map { part -> part.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }

/** A download of another version than the latest counts as none. */
fun latestAppUpdateAction(
    latestVersionName: String?,
    releaseUrl: String?,
    updateAvailable: Boolean,
    downloadState: AppUpdateDownloadState,
): AppUpdateActionState = when {
    !updateAvailable || latestVersionName.isNullOrBlank() || releaseUrl.isNullOrBlank() -> AppUpdateActionState.None
    downloadState.versionName != latestVersionName -> AppUpdateActionState.DownloadLatest
    downloadState.status == AppUpdateDownloadStatus.Downloading -> AppUpdateActionState.Downloading
    downloadState.status != AppUpdateDownloadStatus.Downloaded -> AppUpdateActionState.DownloadLatest
    downloadState.installPermissionRequired -> AppUpdateActionState.InstallPermissionRequired
    else -> AppUpdateActionState.InstallLatest
}
