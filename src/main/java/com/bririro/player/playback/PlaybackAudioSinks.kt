package com.bririro.player.playback

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink

import com.bririro.player.LiveAudioTap

import java.nio.ByteBuffer

/**
 * Shifts the audio clock by [offsetProvider] microseconds: a positive offset makes the clock run
 * behind, so video waits for audio that arrives late.
 */
@OptIn(UnstableApi::class)
internal class AudioVideoOffsetAudioSink(
    delegate: AudioSink,
    private val offsetProvider: () -> Long,
) : ForwardingAudioSink(delegate) {
    override fun getCurrentPositionUs(sourceEnded: Boolean): Long {
        val positionUs = super.getCurrentPositionUs(sourceEnded)
        if (positionUs == AudioSink.CURRENT_POSITION_NOT_SET) return positionUs
        return (positionUs - offsetProvider()).coerceAtLeast(0)
    }
}

/** Hands a copy of each new PCM buffer to the tap that [tapProvider] gives, before the output takes it. */
@OptIn(UnstableApi::class)
internal class LiveAudioTapAudioSink(
    delegate: AudioSink,
    private val tapProvider: () -> LiveAudioTap?,
) : ForwardingAudioSink(delegate) {
    private var sampleRate = 0
    private var channelCount = 0
    private var pcm = false
    private var bufferPending = false

    override fun configure(inputFormat: Format, specifiedBufferSize: Int, outputChannels: IntArray?) {
        sampleRate = inputFormat.sampleRate
        channelCount = inputFormat.channelCount
        pcm = inputFormat.pcmEncoding == C.ENCODING_PCM_16BIT
        super.configure(inputFormat, specifiedBufferSize, outputChannels)
    }

    override fun handleBuffer(buffer: ByteBuffer, presentationTimeUs: Long, encodedAccessUnitCount: Int): Boolean {
        // The same buffer comes back until the output has taken all of it; it is copied once.
        val tap = tapProvider()
        if (tap != null && pcm && !bufferPending) {
            val copy = ByteArray(buffer.remaining())
            buffer.duplicate().get(copy)
            tap.onAudio(copy, sampleRate, channelCount, presentationTimeUs)
        }
        return super.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount).also { bufferPending = !it }
    }

    override fun flush() {
        bufferPending = false
        super.flush()
    }
}
