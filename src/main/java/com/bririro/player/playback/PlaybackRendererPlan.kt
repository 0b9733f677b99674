package com.bririro.player.playback

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil

import com.bririro.domain.model.DecoderMode
import com.bririro.domain.model.PlaybackCompatibilityRecord

/** What a player is built with; the renderers cannot change these later, so a change rebuilds the player. */
data class PlaybackRendererPlan(
    val useAudioVideoSyncSink: Boolean,
    val useVideoRendererWorkaround: Boolean,
    val audioExtensionRendererMode: DecoderMode,
    val videoExtensionRendererMode: DecoderMode,
)

/**
 * Orders the device's decoders by [mode] and leaves out the learned known-bad ones, unless that
 * would leave none. [knownBadDecoderNames] is read at each decoder choice.
 */
@OptIn(UnstableApi::class)
internal class PlaybackCodecSelector(
    private val mode: DecoderMode,
    private val knownBadDecoderNames: () -> Set<String>,
) : MediaCodecSelector {
    override fun getDecoderInfos(
        mimeType: String,
        requiresSecureDecoder: Boolean,
        requiresTunnelingDecoder: Boolean,
    ): List<MediaCodecInfo> {
        val all = MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
        val knownBad = knownBadDecoderNames()
        val usable = all.filterNot { it.name in knownBad }.ifEmpty { all }
        return when (mode) {
            DecoderMode.SOFTWARE -> usable.sortedBy { !it.softwareOnly }
            DecoderMode.HARDWARE -> usable.sortedBy { it.softwareOnly }
            else -> usable
        }
    }

    companion object {
        fun knownBadDecoderNames(records: List<PlaybackCompatibilityRecord>): Set<String> =
            records.mapTo(mutableSetOf()) { it.key.decoderName }
    }
}
