/*
 * Copies decoder, surface and stall fields from each stats emission into the view model's
 * diagnostics, and counts consecutive low-bandwidth emissions during live playback to show one
 * network notice per run. The counter and the shown flag are held in caller-supplied Ref holders,
 * so their values persist between emissions.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.ContentType
import com.bririro.player.PlayerStats
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Collects [PlayerStats] emissions from the active engine and updates [PlayerViewModel._playerDiagnostics].
 * Also drives the low-bandwidth warning notice for LIVE streams.
 */
internal class PlayerStatsCollector(
    private val viewModel: PlayerViewModel,
    private val consecutiveLowBandwidthSeconds: Ref.IntRef,
    private val noticeShown: Ref.BooleanRef,
) : FlowCollector<PlayerStats> {

    override suspend fun emit(stats: PlayerStats) {
        // update retries the copy if diagnostics change concurrently, and fields not listed keep
        // their previous values.
        viewModel._playerDiagnostics.update { previous ->
            previous.copy(
                videoDecoderName = stats.videoDecoderName,
                audioDecoderName = stats.audioDecoderName,
                ffmpegAvailable = stats.ffmpegAvailable,
                ffmpegVersion = stats.ffmpegVersion,
                audioOutputPath = stats.audioOutputPath,
                compatibilityDecisionSource = stats.compatibilityDecisionSource,
                activeDecoderPolicy = stats.activeDecoderPolicy,
                renderSurfaceType = stats.renderSurfaceType,
                videoStallCount = stats.videoStallCount,
                lastVideoFrameAgoMs = stats.lastVideoFrameAgoMs
            )
        }

        // Show a warning after 30 consecutive low-bandwidth emissions on a live stream
        if (viewModel.playerEngine.isPlaying.value && viewModel.currentContentType == ContentType.LIVE) {
            // Zero and values of 500_000 or more reset the run; for example, 400_000 counts and
            // 500_000 resets.
            if (stats.bandwidthEstimate in 1..499_999) {
                consecutiveLowBandwidthSeconds.element++
            } else {
                consecutiveLowBandwidthSeconds.element = 0
                noticeShown.element = false
            }
            // Fires once per run: the 30th straight low emission shows the notice, and the 31st
            // does not until a reset.
            if (consecutiveLowBandwidthSeconds.element >= 30 && !noticeShown.element) {
                noticeShown.element = true
                viewModel.showPlayerNotice(
                    "Network speed is low — stream quality reduced",
                    PlayerRecoveryType.NETWORK,
                    timeoutMs = 10_000L
                )
            }
        } else {
            // When playback is not running or the content is not live, the run is cleared and
            // counting restarts from zero.
            consecutiveLowBandwidthSeconds.element = 0
            noticeShown.element = false
        }
    }
}
