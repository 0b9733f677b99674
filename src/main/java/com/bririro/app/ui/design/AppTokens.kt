/*
 * Provides design tokens to Compose. Spacing and shapes are exposed through static composition
 * locals. The typography builds the TV Material type scale on the Inter family and is remembered,
 * so it is built once for each composition that calls it.
 */
package com.bririro.app.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.tv.material3.Typography
import com.bririro.app.R

@Immutable
class AppSpacing

@Immutable
class AppShapes

/**
 * These are static locals, so providing a new value recomposes the whole subtree under the
 * provider and not only its readers; they suit values that rarely change.
 */
val LocalAppSpacing = staticCompositionLocalOf { AppSpacing() }
val LocalAppShapes = staticCompositionLocalOf { AppShapes() }

/** The Material type scale set in the app's Inter family. */
@Composable
fun rememberAppTypography(): Typography = remember {
    val inter = FontFamily(
        Font(R.font.inter_regular, FontWeight.Normal),
        Font(R.font.inter_medium, FontWeight.Medium),
        Font(R.font.inter_semibold, FontWeight.SemiBold),
        Font(R.font.inter_bold, FontWeight.Bold),
    )
    // Only the seven styles copied below take Inter; every style not passed to the constructor
    // keeps the default that Typography() gives it.
    val base = Typography()
    Typography(
        titleLarge = base.titleLarge.copy(fontFamily = inter, fontWeight = FontWeight.SemiBold),
        titleMedium = base.titleMedium.copy(fontFamily = inter, fontWeight = FontWeight.SemiBold),
        bodyMedium = base.bodyMedium.copy(fontFamily = inter),
        bodySmall = base.bodySmall.copy(fontFamily = inter),
        labelLarge = base.labelLarge.copy(fontFamily = inter, fontWeight = FontWeight.Medium),
        labelMedium = base.labelMedium.copy(fontFamily = inter, fontWeight = FontWeight.Medium),
        labelSmall = base.labelSmall.copy(fontFamily = inter, fontWeight = FontWeight.Medium),
    )
}
