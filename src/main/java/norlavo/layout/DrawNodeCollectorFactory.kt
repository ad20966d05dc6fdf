package norlavo.layout

import app.compose.DrawNodeCollector

/**
 * Lazily creates [DrawNodeCollector] with shared traversal context.
 */
internal class DrawNodeCollectorFactory(private val owner: ComposeNodeMapper) : () -> DrawNodeCollector {
    /**
     * Takes the same owner caches as ViewSnapshotterFactory, so both share traversal state.
     */
    override fun invoke(): DrawNodeCollector =
        DrawNodeCollector(owner.logger, owner.viewCache, owner.modifierCacheLazy.value)
}
