/*
 * Bundles the density, layout direction, canvas and size that a captured layout is drawn with. It
 * wraps them in a ContentDrawScope whose draw context exposes just that canvas and size. Density
 * members are delegated to the given Density, so dp and sp conversions match the screen the params
 * were taken from.
 */
package app.compose

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawContext
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/** What a captured layout is drawn with; [flags] is 0 for a plain capture. */
internal class CaptureDrawParams(
    val density: Density,
    val layoutDirection: LayoutDirection,
    val canvas: Canvas,
    val size: Size,
    val flags: Int,
)

/**
 * The scope that ComposeScreenshot draws each draw node into. Every node is drawn alone, so
 * [drawContent] draws nothing.
 */
internal class CaptureDrawScope(params: CaptureDrawParams) : ContentDrawScope, Density by params.density {
    override val layoutDirection = params.layoutDirection
    override val drawContext = object : DrawContext {
        override val canvas = params.canvas
        override val size = params.size
    }

    override fun drawContent() = Unit
}
