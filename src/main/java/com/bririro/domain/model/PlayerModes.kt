/*
 * Choices for decoding, buffering, timeshift, render surface, stream format, HTTP protocol and
 * audio passthrough.
 */
package com.bririro.domain.model

enum class DecoderMode { AUTO, HARDWARE, SOFTWARE, COMPATIBILITY }

enum class PlaybackBufferMode { AUTO, SMALL, MEDIUM, LARGE }

enum class TimeshiftBackendPreference { AUTOMATIC, MEMORY, STORAGE }

enum class PlayerSurfaceMode { AUTO, SURFACE_VIEW, TEXTURE_VIEW }

/**
 * Holds only AUTO.
 */
enum class LiveStreamFormatMode { AUTO }

enum class VodHttpProtocolMode { AUTO, COMPATIBILITY_HTTP1 }

enum class AudioOutputPreference { AUTO, PREFER_PASSTHROUGH, DISABLE_PASSTHROUGH }
