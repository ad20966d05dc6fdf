/*
 * Compares a view's tag with a string and checks whether its visibility is VISIBLE.
 */
package i

import android.view.View

fun View.hasTag(tag: String): Boolean = this.tag == tag

fun View.isVisible(): Boolean = visibility == View.VISIBLE
