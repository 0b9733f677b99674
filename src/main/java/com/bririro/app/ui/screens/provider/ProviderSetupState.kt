package com.bririro.app.ui.screens.provider

import com.bririro.app.pairing.PairingPayload
import com.bririro.domain.model.ChannelLogoSourcePolicy
import com.bririro.domain.model.GuideSourcePolicy
import com.bririro.domain.model.Provider
import com.bririro.domain.model.ProviderEpgSyncMode
import com.bririro.domain.model.ProviderXtreamLiveSyncMode

enum class PhonePairingStatus { IDLE, READY, RECEIVING, COMPLETE, ERROR }

data class ProviderSetupState(
    val sourceType: ProviderSetupViewModel.SetupSourceType = ProviderSetupViewModel.SetupSourceType.XTREAM,
    /** 0 = playlist URL, 1 = imported file. */
    val m3uTab: Int = 0,
    val epgSyncMode: ProviderEpgSyncMode = ProviderEpgSyncMode.BACKGROUND,
    val xtreamLiveSyncMode: ProviderXtreamLiveSyncMode = ProviderXtreamLiveSyncMode.AUTO,
    val guideSourcePolicy: GuideSourcePolicy = GuideSourcePolicy.AUTO,
    val channelLogoSourcePolicy: ChannelLogoSourcePolicy = ChannelLogoSourcePolicy.AUTO,
    val isEditing: Boolean = false,
    /** The provider being edited, for the form to start from. */
    val editingProvider: Provider? = null,
    val driveConnected: Boolean = false,
    val isLoading: Boolean = false,
    val error: String? = null,
    val savedProviderId: Long? = null,
    /** The Quick Connect code to approve on the Jellyfin server while the app waits for it. */
    val jellyfinQuickConnectCode: String? = null,
    val pairingStatus: PhonePairingStatus = PhonePairingStatus.IDLE,
    val pairingUrl: String? = null,
    /** Provider details sent from a phone, for the form to take over. */
    val pairingPayload: PairingPayload? = null,
)
