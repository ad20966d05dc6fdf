// Stand-in for Jetpack Compose (not served here): the few classes and members that the library
// calls or finds by reflection, under their real names. It lays out nothing and draws nothing on
// its own; a host's draw node draws through the scope's canvas.
package androidx.compose.ui.layout

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.InspectableValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

interface LayoutInfo {
    val width: Int
    val height: Int
    val coordinates: LayoutCoordinates
    val density: Density
    val layoutDirection: LayoutDirection
    val isPlaced: Boolean
    val isAttached: Boolean
}

/** Where a layout sits in its parent layout. */
class LayoutCoordinates(val x: Int, val y: Int, val width: Int, val height: Int)

/**
 * In Compose, LayoutCoordinates is an interface and bounds go through the parent's coordinates;
 * here they are only the stored offset plus size.
 */
fun LayoutCoordinates.boundsInParent(): Rect =
    Rect(x.toFloat(), y.toFloat(), (x + width).toFloat(), (y + height).toFloat())

class LayoutIdElement(val layoutId: Any) : Modifier.Element, InspectableValue {
    override val valueOverride: Any get() = layoutId
}
