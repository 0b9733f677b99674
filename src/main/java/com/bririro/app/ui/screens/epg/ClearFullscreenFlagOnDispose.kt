/*
 * Compose dispose hook that clears the window's keep-screen-on flag, only when a preview was
 * active and a window exists.
 */
package com.bririro.app.ui.screens.epg

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

internal class ClearFullscreenFlagOnDispose(
    private val hasActivePreview: Boolean,
    private val window: Window?
) : DisposableEffectResult {
    override fun dispose() {
        if (hasActivePreview) {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
