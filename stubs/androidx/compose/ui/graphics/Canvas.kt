// Stand-in for Jetpack Compose (not served here): the few classes and members that the library
// calls or finds by reflection, under their real names. It lays out nothing and draws nothing on
// its own; a host's draw node draws through the scope's canvas.
package androidx.compose.ui.graphics

interface Canvas {
    fun scale(sx: Float, sy: Float = sx)
}

/** The Compose canvas over an Android one. */
class AndroidCanvas internal constructor(internal val internalCanvas: android.graphics.Canvas) : Canvas {
    override fun scale(sx: Float, sy: Float) = internalCanvas.scale(sx, sy)
}

fun Canvas(c: android.graphics.Canvas): Canvas = AndroidCanvas(c)

val Canvas.nativeCanvas: android.graphics.Canvas
    get() = (this as AndroidCanvas).internalCanvas
