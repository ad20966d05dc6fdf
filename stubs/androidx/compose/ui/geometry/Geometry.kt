// Stand-in for Jetpack Compose (not served here): the few classes and members that the library
// calls or finds by reflection, under their real names. It lays out nothing and draws nothing on
// its own; a host's draw node draws through the scope's canvas.
package androidx.compose.ui.geometry

/**
 * In Compose, Size is a value class that packs both floats into one Long.
 */
data class Size(val width: Float, val height: Float)

data class Rect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top
}
