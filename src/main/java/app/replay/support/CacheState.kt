/*
 * Keeps one session's caches across snapshots: ids keyed by identity hash, a lazily created bitmap
 * pool, and pictures keyed by id. createKey fills the picture map for views. SessionReplay reads
 * it when it writes a node's background image.
 */
package app.replay.support

import android.view.View
import app.attach.Logger
import app.attach.ScreenshotSource
import app.attach.ViewScreenshot
import app.cache.BitmapPool
import com.amplitude.android.sessionreplay.config.MaskLevel
import com.amplitude.android.sessionreplay.config.PrivacyConfig

/**
 * What the snapshots of one session keep between runs: node ids and pictures.
 */
internal class CacheState(val privacyConfig: PrivacyConfig, private val logger: Logger) {
    /** Node id by the identity hash of its view or layout. */
    val viewIds = lazy { HashMap<Int, Int>() }
    val bitmapPool = lazy { BitmapPool() }
    val composeScreenshots = HashMap<Int, ScreenshotSource>()
    val screenshots = HashMap<Int, ViewScreenshot>()

    /**
     * Makes the view's picture, or keeps the one it has while the view has not redrawn, and returns
     * the key of that picture in [screenshots].
     */
    fun createKey(view: View, id: Int, maskTag: String?): Int {
        // A picture is remade only when none exists for this id or the old one is marked dirty.
        // Otherwise the same id is returned and the existing picture is reused.
        val cached = screenshots[id]
        if (cached == null || cached.dirty) {
            // The old picture is registered on the view as a pre-draw and attach listener, so it
            // is unhooked before it is replaced.
            cached?.let {
                view.viewTreeObserver.removeOnPreDrawListener(it)
                view.removeOnAttachStateChangeListener(it)
            }
            // Masking applies when the view is tagged amp-mask, or at CONSERVATIVE unless it is
            // tagged amp-unmask. With no tag, LIGHT or no level leaves the view unmasked, while
            // CONSERVATIVE masks it.
            val maskSensitive = maskTag == "amp-mask" ||
                (privacyConfig.maskLevel == MaskLevel.CONSERVATIVE && maskTag != "amp-unmask")
            screenshots[id] = ViewScreenshot(view, logger, bitmapPool.value, maskSensitive, System.currentTimeMillis())
        }
        return id
    }
}
