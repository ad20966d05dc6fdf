// Stand-in for Jetpack Compose (not served here): the few classes and members that the library
// calls or finds by reflection, under their real names. It lays out nothing and draws nothing on
// its own; a host's draw node draws through the scope's canvas.
package androidx.compose.ui.draw

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

/** An element that draws; its layout's chain holds it in a BackwardsCompatNode. */
interface DrawModifier : Modifier.Element {
    fun draw(scope: ContentDrawScope)
}
