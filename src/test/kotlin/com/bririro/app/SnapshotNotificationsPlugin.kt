package com.bririro.app

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Robolectric empties the main looper after each test, and with it a message that Compose's global
 * snapshot manager may have posted; that manager then waits for it in every later test, so a state
 * written off the main thread (ui-test runs effects unconfined) stops recomposing. This plugin, run as
 * each test sets up, sends the notifications for such writes through a post of its own.
 */
class SnapshotNotificationsPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        pending.set(false)
        if (registered.compareAndSet(false, true)) Snapshot.registerGlobalWriteObserver {
            if (pending.compareAndSet(false, true)) Handler(Looper.getMainLooper()).post { pending.set(false); Snapshot.sendApplyNotifications() }
        }
    }

    private companion object {
        val registered = AtomicBoolean()
        val pending = AtomicBoolean()
    }
}
