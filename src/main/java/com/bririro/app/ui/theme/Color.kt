package com.bririro.app.ui.theme

import androidx.compose.ui.graphics.Color
import com.bririro.app.ui.design.AppColors

val OnPrimary = Color.White
val primary = AppColors.brand
val secondary = AppColors.brandSoft
val onSurface = AppColors.textPrimary
val onSurfaceDim = AppColors.textSecondary
val surfaceHighlight = AppColors.surfaceElevated
val focusBorder = AppColors.focus
