/*
 * Records a Compose layout's draw modifiers into a Picture when constructed, then later turns that
 * Picture into a base64 string. The constructor replays each DrawModifierNode through a
 * CaptureDrawScope whose canvas is scaled by 0.4, going through a MaskingCanvas at the
 * conservative mask level. encode renders the Picture once and caches the string. On Android Q or
 * later, a Picture that needs hardware acceleration goes through a HardwareRenderer; any other
 * Picture is drawn into a pooled software bitmap. Either way, encode drops the Picture afterwards.
 */
package app.attach

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.HardwareRenderer
import android.graphics.Picture
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.RecordingCanvas
import android.graphics.RenderNode
import android.hardware.HardwareBuffer
import android.media.Image
import android.media.ImageReader
import android.os.Build
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.node.DrawModifierNode
import app.compose.CaptureDrawParams
import app.compose.CaptureDrawScope
import app.compose.CompositionData
import app.image.BitmapCodec
import app.replay.support.CacheState
import com.amplitude.android.sessionreplay.config.MaskLevel

internal class ComposeScreenshot(val compositionData: CompositionData, drawModifierNodes : ArrayList<DrawModifierNode>, maskLevel: MaskLevel, logger: Logger):
    ScreenshotSource {
    val width = compositionData.width
    val height = compositionData.height
    /**
     * Fraction of full size used for the encoded image: a 1080 by 2400 composition gives 432 by
     * 960.
     */
    private val scale = 0.4f
    private val scaledWidth = (width * scale).toInt()
    private val scaledHeight = (height * scale).toInt()
    /**
     * Set only when both scaled sides are positive, and cleared by the first encode, so later
     * calls return the cached string or null.
     */
    private var picture: Picture? = null
    private var encoded: String? = null

    init {
        // A side under 3 pixels scales to 0 (2 * 0.4 = 0.8 truncates to 0), so nothing is recorded
        // and encode returns null.
        if (scaledWidth > 0 && scaledHeight > 0) {
            val picture = Picture()
            // The recording is full size and the content is shrunk by the scale below, so it fills
            // only the top-left scaled region that encode renders.
            val androidCanvas: Canvas = if (maskLevel == MaskLevel.CONSERVATIVE) MaskingCanvas(picture.beginRecording(width, height)) else picture.beginRecording(width, height)

            val canvas: androidx.compose.ui.graphics.Canvas = androidx.compose.ui.graphics.Canvas(androidCanvas)
            canvas.scale(scale, scale)
            // Modifiers are given the unscaled picture size, which matches the coordinates they
            // draw in before the canvas scale applies.
            val drawParams = CaptureDrawParams(compositionData.density, compositionData.layoutDirection, canvas, Size(picture.width.toFloat(), picture.height.toFloat()), 0)
            val drawScope = CaptureDrawScope(drawParams)
            // Nodes draw in list order, so later nodes paint over earlier ones.
            for (drawModifierNode in drawModifierNodes) {
                drawModifier(drawScope, drawModifierNode, logger)

            }
            picture.endRecording()
            this.picture = picture
        }
    }

    override fun encode(
        viewCache: CacheState,
        logger: Logger,
    ): String? {
        try {
            val picture = picture
            if (encoded == null && picture != null) {
                // Pictures holding hardware-only content cannot be drawn to a software canvas, so
                // they are replayed through a RenderNode into an ImageReader; RenderNode and
                // HardwareRenderer need API 29.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&  picture.requiresHardwareAcceleration()) {
                    val renderNode: RenderNode = RenderNode(compositionData.nodeName)
                    renderNode.setPosition(0, 0, scaledWidth, scaledHeight)
                    val recordingCanvas: RecordingCanvas = renderNode.beginRecording()
                    recordingCanvas.drawPicture(picture)
                    renderNode.endRecording()
                    var reader: ImageReader? = null
                    var renderer: HardwareRenderer? = null
                    var hardwareBuffer: HardwareBuffer? = null
                    var image: Image? = null
                    try {
                        // One RGBA image at the scaled size, usable as both GPU render target and
                        // sampled image, so it can be wrapped as a hardware Bitmap.
                        reader = ImageReader.newInstance(scaledWidth, scaledHeight, PixelFormat.RGBA_8888, 1,
                            HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE or HardwareBuffer.USAGE_GPU_COLOR_OUTPUT
                        )
                        renderer = HardwareRenderer()

                        renderer.setSurface(reader.surface)
                        renderer.setContentRoot(renderNode)
                        // Waiting for present makes the frame reach the reader before
                        // acquireNextImage is called.
                        renderer.createRenderRequest()
                            .setWaitForPresent(true)
                            .syncAndDraw()
                        image = reader.acquireNextImage() ?: throw RuntimeException("No Image")
                        hardwareBuffer = image.hardwareBuffer ?: throw RuntimeException("No HardwareBuffer")
                        val bitmap = Bitmap.wrapHardwareBuffer(hardwareBuffer, null) ?: throw RuntimeException("Create Bitmap Failed")
                        // The string is built while the buffer is still open; the buffer, image,
                        // renderer and reader are closed only afterwards.
                        encoded = BitmapCodec.base64(bitmap)
                        hardwareBuffer.close()
                        image.close()
                        renderer.destroy()
                        reader.close()
                        renderNode.discardDisplayList()
                    } catch (e : Throwable){
                        hardwareBuffer?.close()
                        image?.close()
                        renderer?.destroy()
                        reader?.close()
                        renderNode.discardDisplayList()
                        throw e
                    }
                } else {
                    // Software path: the pooled bitmap is cleared and released even when drawing
                    // or encoding throws.
                    val bitmap = viewCache.bitmapPool.value.obtain(scaledWidth, scaledHeight)
                    val canvas = android.graphics.Canvas(bitmap)
                    try {
                        picture.draw(canvas)
                        encoded = BitmapCodec.base64(bitmap)
                    } finally {
                        // Clearing before release hands the next obtain a bitmap with no leftover
                        // pixels.
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                        viewCache.bitmapPool.value.release(bitmap)
                    }
                }
            }
        } catch (e: Throwable) {
            logger.logError(e, ComposeErrorMessages.composeCaptureFailed)
        } finally {
            // Dropped on every outcome, so a failed render is not retried and the picture is
            // rendered at most once.
            this.picture = null
        }
        return encoded
    }

    private companion object {
        /**
         * Catches Exception per node so one failing modifier is reported and the rest still draw;
         * Errors still propagate out of the constructor.
         */
        private fun drawModifier(
            drawScope: CaptureDrawScope,
            drawModifierNode: DrawModifierNode, logger: Logger
        )   {
            try {
                drawModifierNode.draw(drawScope)
            } catch (e: Exception) {
                logger.reportError { "Compose draw error: ${e.message}" }
            }
        }
    }
}
