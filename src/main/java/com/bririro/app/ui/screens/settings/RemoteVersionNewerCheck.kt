/*
 * Wraps isRemoteVersionNewer as a three-argument function object, passing the version code, name
 * and publish time through unchanged.
 */
package com.bririro.app.ui.screens.settings

import com.bririro.app.update.isRemoteVersionNewer

internal object RemoteVersionNewerCheck : Function3<Int?, String, String?, Boolean> {
    override fun invoke(
        remoteVersionCode: Int?,
        remoteVersionName: String,
        remotePublishedAt: String?,
    ): Boolean = isRemoteVersionNewer(
        remoteVersionCode,
        remoteVersionName,
        remotePublishedAt,
    )
}
