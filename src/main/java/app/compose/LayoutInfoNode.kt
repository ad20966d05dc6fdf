package app.compose

import androidx.compose.ui.layout.LayoutInfo
import o.ObserverWrapper

/**
 * Represents a node in the Compose layout tree, found inside an
 * AndroidComposeView, together with the parent view's node and its id.
 */
internal class LayoutInfoNode(
    val layoutNode: LayoutInfo, val data: ObserverWrapper?, val rootId: Int
) : HierarchyNode
