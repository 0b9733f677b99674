package com.bririro.app.ui.screens.multiview

import androidx.lifecycle.ViewModel

/** The split-screen state the live screens read; the multiview screen itself comes with step 11. */
class MultiViewViewModel(val multiViewManager: MultiViewManager) : ViewModel() {
    val slots = multiViewManager.slots

    fun isQueued(channelId: Long): Boolean = multiViewManager.isQueued(channelId)
}
