/*
 * Converts one ViewNode into an ObserverWrapper snapshot and returns it with the child nodes to
 * visit next. The caller feeds those children back into buildNode. Ids are kept in viewCache under
 * each view's identity hash. Detach listeners registered here remove those ids again. Children
 * whose class name contains AndroidComposeView become LayoutInfoNodes, and an entry is reserved in
 * nodeCache under the parent's id. Every child carries the parent's wrapper as its data, so the
 * inherited mask tag and applyTo reach each descendant.
 */
package app.compose

import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.layout.LayoutInfo
import androidx.core.view.children
import app.attach.Logger
import app.replay.webview.WebViewReplayManager
import app.replay.support.CacheState
import app.replay.support.IdGenerator
import app.replay.support.NodeCache
import app.replay.support.ReflectionCache
import i.hasTag
import i.isVisible
import o.ObserverWrapper

/**
 * Builds snapshot nodes for the Android View hierarchy.
 *
 * For a given [ViewNode] it creates an [ObserverWrapper] holding the view's position,
 * size, matrix and mask state, and returns it together with the child nodes to visit next.
 *
 * Key responsibilities:
 * - Return the children of a [ViewGroup] as [ViewNode]s.
 * - Return children that are AndroidComposeViews as [LayoutInfoNode]s.
 * - Assign cached ids to views and drop them again when a view is detached.
 */
internal class ViewSnapshotter(
    private val logger: Logger,
    val viewCache: CacheState,
    private val webViewManager: WebViewReplayManager,
    val nodeCache: NodeCache
) {

    /**
     * An invisible view yields the shared empty pair with no wrapper. A visible view always yields
     * a wrapper, and only a ViewGroup that is neither invisible after applyTo nor an unmasked
     * WebView yields children.
     */
    fun buildNode(hierarchyNode: ViewNode): Pair<ObserverWrapper?, List<HierarchyNode>> {
        val view = hierarchyNode.view
        val data = hierarchyNode.data
        if (!view.isVisible()) {
            logger.debug { "View is not visible. Skipping. ${view::class.simpleName}" }
            return EmptyPairHolder.emptyPair
        }

        val location = IntArray(2)
        val parent = view.parent
        // Only a view whose parent is not a View gets its screen position, so the root is offset
        // on screen while its descendants keep [0, 0] and are placed by left/top relative to their
        // parent.
        if (parent !is View) view.getLocationOnScreen(location)

        // Density is used only by the WebView branch to convert pixels to dp; for example, a width
        // of 1080 px at density 2.75 becomes 392.
        val density = view.context.resources.displayMetrics.density
        // The id is keyed by the view's identity hash and generated only the first time that view
        // is seen; only then does the view get its detach listener.
        val isNew = !viewCache.viewIds.value.containsKey(System.identityHashCode(view))
        val id = viewCache.viewIds.value.getOrPut(System.identityHashCode(view)) { IdGenerator.next() }
        // A detached view still gets a wrapper with this id, but the id is forgotten, so if the
        // view is seen again it receives a fresh one.
        if (!view.isAttachedToWindow) {
            viewCache.viewIds.value.remove(System.identityHashCode(view))
            // Restart id generation once no ids are cached any more
            if (viewCache.viewIds.value.isEmpty()) IdGenerator.counter.value.set(10)
        } else if (isNew) {
            view.addOnAttachStateChangeListener(
                CacheKeyDetachListener(
                    view, this@ViewSnapshotter, id
                )
            )
        }
        var backgroundColor: Int? = null
        var maskTag: String? = data?.maskTag()
        val tag: String? =
            if (view.hasTag("amp-mask")) "amp-mask" else if (view.hasTag(
                    "amp-unmask"
                )
            ) "amp-unmask" else null
        // An inherited amp-mask always wins; otherwise the view's own tag, with amp-mask checked
        // before amp-unmask, overrides the inherited value, and an untagged view keeps it. For
        // example, a parent with amp-mask and a child with amp-unmask gives amp-mask, while a
        // parent with amp-unmask and a child with amp-mask gives amp-mask.
        maskTag = if (maskTag == "amp-mask") "amp-mask" else tag ?: maskTag

        // WebViews use dp sizes, their own left/top with no screen offset and zero scroll, whereas
        // other views use pixels plus the screen location and report clipChildren.
        val observerWrapper: ObserverWrapper = if (view is WebView) {
            ObserverWrapper(
                id = id,
                identification = view::class.java.name,
                hidden = view.hasTag("amp-block"),
                nodeRef = "iframe",
                x = (view.left / density).toInt(),
                y = (view.top / density).toInt(),
                z = view.z,
                width = (view.width / density).toInt(),
                height = (view.height / density).toInt(),
                scrollX = 0,
                scrollY = 0,
                matrix = Matrix(view.matrix),
                maskTag = maskTag,
                density = density
            )

        } else {
            ObserverWrapper(
                id = id,
                identification = view::class.java.name,
                hidden = view.hasTag("amp-block"),
                nodeRef = "div",
                x = view.left + location[0],
                y = view.top + location[1],
                z = view.z,
                width = view.width,
                height = view.height,
                scrollX = view.scrollX,
                scrollY = view.scrollY,
                matrix = Matrix(view.matrix),
                maskTag = maskTag,
                clipRect = if (view is ViewGroup) view.clipChildren else false
            )
        }


        // The parent's data is applied before the invisibility check below, so anything it sets is
        // taken into account there.
        data?.applyTo(observerWrapper)

        // Returning no children here means the whole subtree of an invisible wrapper is never
        // visited.
        if (observerWrapper.isInvisible()) return observerWrapper to emptyList()

        // Handle WebViews that should be recorded separately
        if (view is WebView && observerWrapper.maskTag() == "amp-unmask") {
            // An unmasked WebView is handed to the injected recorder under this wrapper's id, and
            // its children are not walked.
            webViewManager.injectRecorder(view, observerWrapper.id())
            return observerWrapper to emptyList()
        }

        return when (view) {
            is ViewGroup -> {
                val bgDrawable = view.background as? ColorDrawable
                bgDrawable?.let { backgroundColor = it.color }

                // Only a ColorDrawable background becomes a solid color; any other background, or
                // none, gets a cache key instead.
                if (backgroundColor == null) {
                    observerWrapper.extras().cacheKey = viewCache.createKey(
                        view, observerWrapper.id(), observerWrapper.maskTag()
                    )
                } else {
                    observerWrapper.setBackgroundColor(backgroundColor)
                }
                val children = view.children.mapNotNull { child ->
                    if(ReflectionCache.reflectionEnabled.value && child::class.java.name.contains("AndroidComposeView")) {
                        // When the host is detached, its cached entry is dropped instead of being
                        // created.
                        if (!child.isAttachedToWindow) {
                            nodeCache.cache.remove(observerWrapper.id())
                        } else {
                            // The listener comes with the cached entry that it drops, once per entry.
                            nodeCache.cache.getOrPut(observerWrapper.id()) {
                                child.addOnAttachStateChangeListener(
                                    ObserverDetachListener(
                                        view = child,
                                        snapshotter = this@ViewSnapshotter,
                                        observerWrapper = observerWrapper
                                    )
                                )
                                LinkedHashMap()
                            }
                        }
                        // If the root cannot be read as a LayoutInfo, the result is null and
                        // mapNotNull drops this child.
                        return@mapNotNull (ReflectionCache.getRootMethod.value
                            ?.invoke(child) as? LayoutInfo)?.let { composeNode ->
                            LayoutInfoNode(
                                layoutNode = composeNode,
                                data = observerWrapper,
                                rootId = observerWrapper.id()
                            )
                        }
                    } else {
                        ViewNode(view = child, data = observerWrapper)
                    }
                }

                // view.children is a lazy sequence, so the cache updates and listener
                // registrations inside mapNotNull only run when toList consumes it here.
                observerWrapper to children.toList()
            }

            else -> {
                // A view that is not a ViewGroup always gets a cache key and never has children.
                observerWrapper.extras().cacheKey = viewCache.createKey(
                    view, observerWrapper.id(), observerWrapper.maskTag()
                )
                observerWrapper to emptyList()
            }
        }
    }
}
