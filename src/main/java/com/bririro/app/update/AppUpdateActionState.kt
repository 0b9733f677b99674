/*
 * Declares five update action states, with no behavior attached.
 */
package com.bririro.app.update

enum class AppUpdateActionState {
    None,
    DownloadLatest,
    Downloading,
    InstallLatest,
    InstallPermissionRequired,
}
