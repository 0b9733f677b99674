package com.bririro.app.ui.design

import androidx.compose.ui.graphics.Color

/** The app's colour tokens: a dark canvas, a blue brand and a light focus colour that dark text reads on. */
object AppColors {
    val canvas = Color(0xFF0B0F14)
    val canvasElevated = Color(0xFF111821)
    val surface = Color(0xFF17202B)
    val surfaceElevated = Color(0xFF1E2935)
    val surfaceAccent = Color(0xFF243447)
    val surfaceEmphasis = Color(0xFF2C3B4D)
    val brand = Color(0xFF3D8BFF)
    val brandStrong = Color(0xFF1F6FE5)
    val brandSoft = Color(0xFF7FB2FF)
    val brandMuted = Color(0xFF2A4A73)
    val focus = Color(0xFFE8F0FF)
    val textPrimary = Color(0xFFF2F5F8)
    val textSecondary = Color(0xFFB4BECB)
    val textTertiary = Color(0xFF7D8896)
    val success = Color(0xFF3CCB7F)
    val warning = Color(0xFFF5B841)
    val live = Color(0xFFE5484D)
}
