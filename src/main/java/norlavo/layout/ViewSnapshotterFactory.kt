/*
 * Builds a ViewSnapshotter from the owning mapper's logger, caches and web view manager, sharing
 * the mapper's single lazily created NodeCache.
 */
package norlavo.layout

import app.compose.ViewSnapshotter

/**
 * Lazily creates [ViewSnapshotter] with shared traversal context.
 */
internal class ViewSnapshotterFactory(private val owner: ComposeNodeMapper) : () -> ViewSnapshotter {
    override fun invoke(): ViewSnapshotter =
        ViewSnapshotter(owner.logger, owner.viewCache, owner.webViewManager, owner.modifierCacheLazy.value)
}
