/*
 * Marks the kinds of node that the snapshot walk queues. It also shares one empty result that
 * pairs no node with no children.
 */
package app.compose

import o.ObserverWrapper

/** A node waiting in the snapshot's queue: a [ViewNode] or a [LayoutInfoNode]. */
internal sealed interface HierarchyNode

internal object EmptyPairHolder {
    val emptyPair: Pair<ObserverWrapper?, List<HierarchyNode>> = null to emptyList()
}
