package app.compose

import android.view.View
import o.ObserverWrapper

/**
 * Represents a standard Android [View] that needs to be snapshotted.
 * A child view that is an AndroidComposeView is represented by a
 * [LayoutInfoNode] instead.
 */
internal class ViewNode(
    val view: View,
    val data: ObserverWrapper?,
) : HierarchyNode
