/*
 * Sets out the contract for a captured picture and the small types used around capture. These are
 * the kinds of view, an exception carrying the result code of a PixelCopy request that did not
 * succeed, and reusable message lambdas for the logger.
 */
package app.attach

import app.replay.support.CacheState

/**
 * A recorded picture that is turned into a base64 image when the snapshot is built.
 */
internal interface ScreenshotSource {
    fun encode(viewCache: CacheState, logger: Logger): String?
}

internal enum class ViewType { VIEW_GROUP, BASIC_VIEW, TEXTURE_VIEW, SURFACE_VIEW }

internal class CopyFailedException(result: Int) : Exception("PixelCopy failed with result $result")

internal object ComposeErrorMessages {
    val composeCaptureFailed: () -> String = { "Failed to capture compose screenshot" }
}

internal object ScreenshotLogMessages {
    val captureFailed: () -> String = { "Failed to capture view screenshot" }
}
