/*
 * Turns one queued hierarchy node at a time into a snapshot node and appends that node's children
 * to the same queue, so a caller can drain the queue breadth-first. View nodes go to a lazily
 * built ViewSnapshotter. Compose layout nodes are handled here: their modifier list and node chain
 * are read by reflection to find mask tags, layout ids and draw modifier nodes. Ids, modifier and
 * children references, and Compose screenshots are kept in shared caches keyed by layout identity,
 * root id and node id, so they persist across snapshots. A layout that hosts an interop view hands
 * traversal to a ViewNode for that view.
 */
package norlavo.layout

import android.view.View
import androidx.compose.runtime.collection.MutableVector
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.InteroperableComposeUiNode
import androidx.compose.ui.platform.InspectableValue
import app.attach.Logger
import app.attach.ComposeScreenshot
import app.compose.CompositionData
import app.compose.DrawNodeCollector
import app.compose.HierarchyNode
import app.compose.LayoutInfoNode
import app.compose.ViewNode
import app.compose.ViewSnapshotter
import app.compose.EmptyPairHolder
import app.compose.WeakRefsFactory
import app.replay.support.NodeCache
import app.replay.support.WeakRefPair
import app.replay.webview.WebViewReplayManager
import app.replay.support.CacheState
import app.replay.support.IdGenerator
import app.replay.support.ReflectionCache
import app.replay.support.ReplayTagElement
import com.amplitude.android.sessionreplay.config.MaskLevel
import o.ObserverWrapper
import java.lang.ref.WeakReference
import kotlin.collections.ArrayDeque

/**
 * Maps queued hierarchy nodes from views and Compose layouts into snapshot nodes.
 */
internal class ComposeNodeMapper(
    val logger: Logger,
    val viewCache: CacheState,
    val webViewManager: WebViewReplayManager
) {
    /**
     * The snapshotter and draw collector factories both read this value, so they share one
     * NodeCache instance.
     */
    val modifierCacheLazy: Lazy<NodeCache> = lazy { ModifierCacheFactory() }
    val viewSnapshotterLazy: Lazy<ViewSnapshotter> = lazy { ViewSnapshotterFactory(this)() }
    /**
     * Created only when the first LayoutInfoNode is processed.
     */
    val drawNodeCollectorLazy: Lazy<DrawNodeCollector> = lazy { DrawNodeCollectorFactory(this)() }

    /**
     * Returns the first element of the produced pair and appends the pair's second element, the
     * child nodes, to the tail of the queue.
     */
    fun processNextNode(hierarchyQueue: ArrayDeque<HierarchyNode>): ObserverWrapper? {
        // The queue must be non-empty, because ArrayDeque.removeFirst throws on an empty deque.
        val hierarchyNode = hierarchyQueue.removeFirst()
        // This when is used as a value and has no else branch, so the compiler requires these two
        // branches to cover every HierarchyNode subtype.
        val nextNodes: Pair<ObserverWrapper?, List<HierarchyNode>> = when (hierarchyNode) {
            is ViewNode -> viewSnapshotterLazy.value.buildNode(hierarchyNode)
            is LayoutInfoNode -> {
                val collector = drawNodeCollectorLazy.value
                val layoutInfo: LayoutInfo = hierarchyNode.layoutNode
                // Detached, unplaced or zero-sized layouts, for example width 0, take the shared
                // empty-pair branch instead of building a node.
                if (layoutInfo.isAttached && layoutInfo.isPlaced && layoutInfo.width > 0 && layoutInfo.height > 0) {
                    // One id per LayoutInfo instance, kept across snapshots
                    val id = collector.viewCache.viewIds.value.getOrPut(System.identityHashCode(layoutInfo)) {
                        IdGenerator.next()
                    }
                    val parent = hierarchyNode.data
                    // Bounds are relative to the parent's coordinates and are truncated to ints
                    // below, so a left of 10.7 becomes x 10.
                    val bounds = layoutInfo.coordinates.boundsInParent()

                    // The layout's node chain and its current modifiers are read through reflection
                    val nodeChain: Any? = try {
                        ReflectionCache.nodesField.value?.get(layoutInfo)
                    } catch (e: Throwable) {
                        // A reflection failure becomes null here, which later means no modifiers
                        // are scanned and no draw nodes are collected.
                        null
                    }
                    val modifiers: MutableVector<Modifier.Element>? = if (nodeChain != null) {
                        try {
                            ReflectionCache.currentField.value?.get(nodeChain) as? MutableVector<Modifier.Element>
                        } catch (e: Throwable) {
                            null
                        }
                    } else {
                        null
                    }

                    var maskTag: String? = null
                    var layoutId: String? = null
                    if (modifiers != null) {
                        // When several elements match, the last one in list order sets maskTag and
                        // layoutId.
                        for (i in 0 until modifiers.size) {
                            val element = modifiers[i]
                            if (element is ReplayTagElement) {
                                maskTag = element.tag
                            } else if (element.javaClass.simpleName == "LayoutIdElement") {
                                // A valueOverride that is not a String leaves layoutId null, which
                                // becomes "unknown" below.
                                layoutId = (element as InspectableValue).valueOverride as? String
                            }
                        }
                    }
                    // A masked parent masks its children; otherwise the parent's tag is inherited when none is set
                    if (parent?.maskTag() == "amp-mask") {
                        maskTag = "amp-mask"
                    } else if (maskTag == null) {
                        maskTag = parent?.maskTag()
                    }
                    // Only amp-block marks the node hidden; amp-mask is carried in maskTag alone.
                    val blocked = maskTag == "amp-block"
                    // Non-null only for layouts that implement InteroperableComposeUiNode and
                    // return a view; such layouts continue traversal through that view instead of
                    // their Compose children.
                    val interopView: View? = (layoutInfo as? InteroperableComposeUiNode)?.getInteropView()

                    // z is fixed at 0, and identification falls back to "unknown" when no layout
                    // id string was found.
                    val node = ObserverWrapper(
                        id = id,
                        identification = layoutId ?: "unknown",
                        hidden = blocked,
                        x = bounds.left.toInt(),
                        y = bounds.top.toInt(),
                        z = 0.0f,
                        width = bounds.width.toInt(),
                        height = bounds.height.toInt(),
                        maskTag = maskTag
                    )
                    // This runs before the isInvisible check below, so whatever applyTo sets on
                    // the node is already in place for that check.
                    parent?.applyTo(node)

                    // When isInvisible() is true, no draw nodes or children are collected for this node.
                    if (node.isInvisible()) {
                        Pair(node, emptyList())
                    } else if (interopView == null) {
                        // Cache entries are grouped by root id and then by node id; the factory is
                        // invoked only when this id has no entry under this root.
                        val factory = WeakRefsFactory(modifiers, layoutInfo)
                        val cachedData = collector.nodeCache.cache
                            .getOrPut(hierarchyNode.rootId) { LinkedHashMap() }
                            .getOrPut(id) { factory.invoke() }

                        // Remember the new modifiers when they differ from the cached ones
                        val cachedModifiers = cachedData.modifiersRef.get()
                        // A null on either side is compared as an empty vector, so a cleared weak
                        // reference and a layout with no modifiers count as equal.
                        val modifiersChanged = !(cachedModifiers ?: MutableVector<Modifier.Element>())
                            .contentEquals(modifiers ?: MutableVector<Modifier.Element>())
                        if (modifiersChanged) {
                            // Keeps the existing children reference and replaces only the
                            // modifiers reference.
                            val updated = WeakRefPair(WeakReference(modifiers), cachedData.childrenRef)
                            collector.nodeCache.cache
                                .getOrPut(hierarchyNode.rootId) { LinkedHashMap() }[id] = updated
                        }

                        // Walk the modifier node chain from its head through each child
                        val drawNodes = ArrayList<DrawModifierNode>()
                        var modifierNode: Modifier.Node? = if (nodeChain != null) {
                            try {
                                ReflectionCache.headField.value?.get(nodeChain) as? Modifier.Node
                            } catch (e: Throwable) {
                                null
                            }
                        } else {
                            null
                        }
                        // The walk ends when the chain runs out or a child lookup fails, since
                        // both cases yield null.
                        while (modifierNode != null) {
                            DrawNodeCollector.collectDrawNodes(drawNodes, modifierNode)
                            modifierNode = try {
                                ReflectionCache.childField.value?.get(modifierNode) as? Modifier.Node
                            } catch (e: Throwable) {
                                null
                            }
                        }

                        // Nodes without draw modifier nodes get no screenshot attached.
                        if (drawNodes.isNotEmpty()) {
                            val screenshotHolder = node.extras()
                            val cache = collector.viewCache
                            val nodeId = node.id()
                            // Identification, size, density and layout direction form the reuse
                            // key; a change in any of them rebuilds the screenshot.
                            val compositionData = CompositionData(
                                node.identification, node.width, node.height, layoutInfo.density, layoutInfo.layoutDirection
                            )
                            var screenshot = cache.composeScreenshots[nodeId] as? ComposeScreenshot
                            // A cached screenshot is reused only when its composition data is
                            // equal and the modifiers are unchanged; for example, a width change
                            // from 100 to 120 rebuilds it.
                            if (screenshot == null || screenshot.compositionData != compositionData || modifiersChanged) {
                                // The mask level falls back to LIGHT when the privacy config has
                                // none.
                                screenshot = ComposeScreenshot(
                                    compositionData,
                                    drawNodes,
                                    cache.privacyConfig.maskLevel ?: MaskLevel.LIGHT,
                                    logger
                                )
                                // Stored by node id so the next snapshot of the same layout can
                                // reuse it.
                                cache.composeScreenshots[nodeId] = screenshot
                            }
                            screenshotHolder.composeScreenshot = screenshot
                        }

                        // Children come from the cached pair, not from the layout directly; a
                        // cleared weak reference yields no children.
                        val children = cachedData.childrenRef.get()
                        // Each child is cast to LayoutInfo and queued with this node as its parent
                        // and the same root id.
                        val childNodes: List<HierarchyNode> = children?.let { vector ->
                            Array(vector.size) { i -> LayoutInfoNode(vector[i] as LayoutInfo, node, hierarchyNode.rootId) }.toList()
                        } ?: emptyList()
                        Pair(node, childNodes)
                    } else {
                        // Interop layouts queue only their hosted view, with this node as that
                        // view's parent.
                        Pair(node, listOf(ViewNode(interopView, node)))
                    }
                } else {
                    EmptyPairHolder.emptyPair
                }
            }
        }
        val nextNode = nextNodes.first
        // Children go to the tail, so with a single shared queue the walk visits nodes level by
        // level.
        hierarchyQueue.addAll(nextNodes.second)
        return nextNode
    }
}
