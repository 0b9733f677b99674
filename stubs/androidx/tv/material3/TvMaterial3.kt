// Stand-in for androidx.tv:tv-material3, which no registry here serves: only the classes and
// members that the app calls, built on Compose foundation and material3. Clickable surfaces and
// buttons follow focus (D-pad) with their focused colours, border and scale.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.material3.LocalContentColor as M3LocalContentColor

/**
 * Here ColorScheme and Typography are the Compose material3 types, whereas tv-material3 declares
 * its own ColorScheme and Typography classes.
 */
typealias ColorScheme = androidx.compose.material3.ColorScheme
typealias Typography = androidx.compose.material3.Typography

/**
 * All ten colours are required, with no defaults, and material3 fills the rest. tv-material3's
 * darkColorScheme gives every parameter a default.
 */
fun darkColorScheme(
    primary: Color,
    onPrimary: Color,
    background: Color,
    onBackground: Color,
    surface: Color,
    onSurface: Color,
    surfaceVariant: Color,
    onSurfaceVariant: Color,
    error: Color,
    onError: Color,
): ColorScheme = androidx.compose.material3.darkColorScheme(
    primary = primary, onPrimary = onPrimary, background = background, onBackground = onBackground,
    surface = surface, onSurface = onSurface, surfaceVariant = surfaceVariant,
    onSurfaceVariant = onSurfaceVariant, error = error, onError = onError,
)

object MaterialTheme {
    val colorScheme: ColorScheme @Composable get() = androidx.compose.material3.MaterialTheme.colorScheme
    val typography: Typography @Composable get() = androidx.compose.material3.MaterialTheme.typography
}

@Composable
fun MaterialTheme(colorScheme: ColorScheme, typography: Typography, content: @Composable () -> Unit) {
    androidx.compose.material3.MaterialTheme(colorScheme = colorScheme, typography = typography) {
        CompositionLocalProvider(M3LocalContentColor provides colorScheme.onSurface, content = content)
    }
}

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = androidx.compose.material3.LocalTextStyle.current,
) = androidx.compose.material3.Text(
    text = text, modifier = modifier, color = color, fontSize = fontSize, fontWeight = fontWeight,
    textAlign = textAlign, overflow = overflow, maxLines = maxLines, style = style,
)

@Composable
fun Icon(imageVector: ImageVector, contentDescription: String?, modifier: Modifier = Modifier, tint: Color = M3LocalContentColor.current) =
    androidx.compose.material3.Icon(imageVector, contentDescription, modifier, tint)

class Border(val border: BorderStroke, val shape: Shape? = null)

class SurfaceColors internal constructor(val containerColor: Color, val contentColor: Color)

/**
 * Only idle and focused colours exist here, so a disabled surface is drawn like an enabled one.
 * tv-material3's clickable colours also have pressed and disabled variants.
 */
class ClickableSurfaceColors internal constructor(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color,
)

class ClickableSurfaceShape internal constructor(val shape: Shape, val focusedShape: Shape)
class ClickableSurfaceScale internal constructor(val scale: Float, val focusedScale: Float)
class ClickableSurfaceBorder internal constructor(val border: Border?, val focusedBorder: Border?)

object SurfaceDefaults {
    @Composable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surface,
        contentColor: Color = MaterialTheme.colorScheme.onSurface,
    ) = SurfaceColors(containerColor, contentColor)
}

object ClickableSurfaceDefaults {
    @Composable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surface,
        contentColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContainerColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContentColor: Color = MaterialTheme.colorScheme.surface,
    ) = ClickableSurfaceColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)

    fun shape(shape: Shape = RoundedCornerShape(8.dp), focusedShape: Shape = shape) = ClickableSurfaceShape(shape, focusedShape)
    fun scale(scale: Float = 1f, focusedScale: Float = 1.1f) = ClickableSurfaceScale(scale, focusedScale)
    fun border(border: Border? = null, focusedBorder: Border? = null) = ClickableSurfaceBorder(border, focusedBorder)
}

object ButtonDefaults {
    val ContentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp)

    @Composable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surfaceVariant,
        contentColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContainerColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContentColor: Color = MaterialTheme.colorScheme.surface,
    ) = ClickableSurfaceColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)
}

@Composable
fun Surface(
    modifier: Modifier = Modifier,
    shape: Shape = RectangleShape,
    colors: SurfaceColors = SurfaceDefaults.colors(),
    content: @Composable BoxScope.() -> Unit,
) {
    Box(modifier.clip(shape).background(colors.containerColor, shape)) {
        CompositionLocalProvider(M3LocalContentColor provides colors.contentColor) { content() }
    }
}

@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(),
    scale: ClickableSurfaceScale = ClickableSurfaceDefaults.scale(),
    border: ClickableSurfaceBorder = ClickableSurfaceDefaults.border(),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val currentShape = if (focused) shape.focusedShape else shape.shape
    val currentBorder = if (focused) border.focusedBorder else border.border
    // There is no indication, glow or pressed scale here, so only focus changes the look, whereas
    // tv-material3 surfaces also react to presses.
    Box(
        modifier
            .scale(if (focused) scale.focusedScale else scale.scale)
            .clip(currentShape)
            .background(if (focused) colors.focusedContainerColor else colors.containerColor, currentShape)
            .then(currentBorder?.let { Modifier.border(it.border, it.shape ?: currentShape) } ?: Modifier)
            .combinedClickable(interactionSource = source, indication = null, enabled = enabled, onLongClick = onLongClick, onClick = onClick),
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(
            M3LocalContentColor provides if (focused) colors.focusedContentColor else colors.contentColor,
        ) { content() }
    }
}

@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(CircleShape),
    colors: ClickableSurfaceColors = ButtonDefaults.colors(),
    border: ClickableSurfaceBorder = ClickableSurfaceDefaults.border(),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    interactionSource: MutableInteractionSource? = null,
    content: @Composable RowScope.() -> Unit,
) {
    Surface(
        onClick = onClick, modifier = modifier, enabled = enabled, shape = shape, colors = colors,
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f), border = border,
        interactionSource = interactionSource,
    ) {
        Row(
            Modifier.defaultMinSize(minHeight = 40.dp).padding(contentPadding),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

@Composable
fun OutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ClickableSurfaceColors = ButtonDefaults.colors(containerColor = Color.Transparent),
    content: @Composable RowScope.() -> Unit,
) = Button(
    onClick = onClick, modifier = modifier, enabled = enabled, colors = colors,
    border = ClickableSurfaceDefaults.border(border = Border(BorderStroke(1.dp, MaterialTheme.colorScheme.onSurfaceVariant))),
    content = content,
)

@Composable
fun IconButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) =
    Surface(onClick = onClick, modifier = modifier, shape = ClickableSurfaceDefaults.shape(CircleShape)) {
        Box(Modifier.padding(8.dp), contentAlignment = Alignment.Center, content = content)
    }
