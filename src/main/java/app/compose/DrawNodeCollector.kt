package app.compose

import androidx.compose.ui.Modifier
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.node.DrawModifierNode
import app.attach.Logger
import app.replay.support.CacheState
import app.replay.support.NodeCache
import app.replay.support.ReflectionCache
import java.util.ArrayList

/**
 * Recursively collects drawing nodes from the Compose Modifier hierarchy.
 *
 * It filters the tree to find only nodes that implement [DrawModifierNode],
 * unwrapping [DelegatingNode]s as needed to find the actual rendering logic.
 *
 */
internal class DrawNodeCollector(
    logger: Logger,
    val viewCache: CacheState,
    val nodeCache: NodeCache
) {
    companion object {
        fun collectDrawNodes(
            list: ArrayList<DrawModifierNode>, node: Modifier.Node
        ) {
            // A node that is both a draw node and a delegating node takes only the first branch.
            // Any other node type is ignored.
            when (node) {
                is DrawModifierNode -> {
                    if (node.javaClass.simpleName == "BackwardsCompatNode") {
                        val kindSetValue = runCatching {
                            ReflectionCache.kindSetField.value?.get(node)
                        }.getOrNull()

                        // A failed read or a non-Int value counts as 0, so that node is skipped.
                        val kindSet = (kindSetValue as? Int) ?: 0
                        // Skip compat nodes whose kindSet is not 4
                        if (kindSet != 4) return

                    }
                    list.add(node)
                }

                is DelegatingNode -> {
                    // Only the single delegate read from the field is followed; if it cannot be
                    // read, nothing below this node is collected.
                    val delegateNode = runCatching {
                        ReflectionCache.delegateField.value?.get(node) as? Modifier.Node
                    }.getOrNull()

                    delegateNode?.let { collectDrawNodes(list, it) }
                }
            }
        }
    }
}
