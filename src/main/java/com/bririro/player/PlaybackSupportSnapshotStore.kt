/*
 * Persists the latest playback support report as UTF-8 text under the app's files directory,
 * replacing the previous report.
 */
package com.bririro.player

import android.content.Context

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.File

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PlaybackSupportSnapshotStore @Inject constructor(
    @ApplicationContext context: Context
) {
    private val reportFile = File(context.filesDir, "diagnostics/crash/latest-playback-support.txt").apply {
        parentFile?.mkdirs()
    }

    fun write(report: String) {
        // Write failures are swallowed.
        runCatching {
            reportFile.writeText(report, Charsets.UTF_8)
        }
    }
}
