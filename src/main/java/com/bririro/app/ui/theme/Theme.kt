/*
 * Wraps app content in a TV Material theme that always uses a fixed dark color scheme, the app
 * typography, and app spacing and shapes. Spacing and shapes are exposed through composition
 * locals rather than through MaterialTheme itself.
 */
package com.bririro.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.design.AppShapes
import com.bririro.app.ui.design.AppSpacing
import com.bririro.app.ui.design.LocalAppShapes
import com.bririro.app.ui.design.LocalAppSpacing
import com.bririro.app.ui.design.rememberAppTypography

// Material color scheme built from the design tokens; unset roles keep the library defaults.
private val DarkColorScheme = darkColorScheme(
    primary             = AppColors.brand,
    onPrimary           = OnPrimary,
    background          = AppColors.canvasElevated,
    onBackground        = AppColors.textPrimary,
    surface             = AppColors.surface,
    onSurface           = AppColors.textPrimary,
    surfaceVariant      = AppColors.surfaceElevated,
    onSurfaceVariant    = AppColors.textSecondary,
    error               = AppColors.live,
    onError             = OnPrimary,
)

@Composable
fun BririRoTheme(content: @Composable () -> Unit) {
    val typography = rememberAppTypography()

    // The spacing and shape locals are provided outside MaterialTheme, so anything inside content
    // can read them as well as the Material colors and typography.
    CompositionLocalProvider(
        LocalAppSpacing provides AppSpacing(),
        LocalAppShapes provides AppShapes(),
    ) {
        // The color scheme never varies: there is no light scheme and no check of the system
        // setting here.
        MaterialTheme(
            colorScheme = DarkColorScheme,
            typography = typography,
            content = content,
        )
    }
}
