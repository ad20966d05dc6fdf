package norlavo.layout

import app.replay.support.NodeCache

/**
 * Named factory for modifier node cache.
 */
object ModifierCacheFactory : () -> NodeCache {
    /**
     * Returns a new cache on every call, so sharing relies on the caller holding one instance.
     */
    override fun invoke(): NodeCache = NodeCache()
}
