/*
 * Captures one Android view when constructed, for later encoding as a base64 image, and watches
 * the view to flag when it needs redrawing. Plain views are recorded into a Picture, masked
 * through MaskingCanvas when maskSensitive is set. View groups record only their background.
 * Texture and surface views are copied asynchronously by PixelCopy into a pooled bitmap. encode
 * turns whichever of the bitmap or Picture exists into a string once, returns the bitmap to the
 * pool and caches the result, while onPreDraw refreshes dirty from the view as long as it stays
 * attached.
 */
package app.attach

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Picture
import android.graphics.PorterDuff
import android.os.Handler
import android.os.HandlerThread
import android.view.PixelCopy
import android.view.Surface
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.core.view.doOnAttach
import app.cache.BitmapPool
import app.image.BitmapCodec
import app.replay.support.CacheState
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlin.time.measureTimedValue

internal class ViewScreenshot(
    view: View,
    logger: Logger,
    bitmapPool: BitmapPool,
    val maskSensitive: Boolean,
    val createdAt: Long,
) : ScreenshotSource, ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
    /**
     * Refreshed on each pre-draw pass from View.isDirty; false once the view has been collected.
     */
    var dirty = false
    private val width = view.width
    private val height = view.height
    /**
     * Held weakly so the screenshot does not keep a discarded view alive.
     */
    private val viewRef = WeakReference(view)
    val scale = scaleFor(view)
    /**
     * Truncated: a 1080 by 1920 ViewGroup at 0.25 gives 270 by 480.
     */
    val scaledWidth = (view.width * scale).toInt()
    val scaledHeight = (view.height * scale).toInt()
    /**
     * Stays null when nothing was captured, as when a scaled side is 0.
     */
    var viewType: ViewType? = null
    private var picture: Picture? = null
    private var bitmap: Bitmap? = null
    private var encoded: String? = null
    /**
     * Starts at 1000 and is replaced from the recording time only for a view group with a
     * background.
     */
    var captureDuration = 1000L
    init {
        // Views whose scaled size truncates to 0 are neither captured nor watched, so viewType
        // stays null and dirty stays false.
        if (scaledWidth > 0 && scaledHeight > 0) {
            captureView(view, bitmapPool, logger)
            // The listener follows the attach state. It is added on attach and removed on detach,
            // so it never outlives its view tree; CacheState.createKey removes both listeners when
            // it replaces this screenshot.
            view.doOnAttach { viewRef.get()?.let { it.viewTreeObserver.addOnPreDrawListener(this) } }
            view.addOnAttachStateChangeListener(this)
        }
    }

    private fun captureView(
        view: View,
        bitmapPool: BitmapPool,
        logger: Logger,
    ) {
        if (view is ViewGroup) {
            viewType = ViewType.VIEW_GROUP
            val background = view.background
            // A view group without a background leaves both picture and bitmap null, so encode
            // returns null.
            if (background != null) {
                val measuredTime =
                    measureTimedValue {
                        // Only the background drawable is recorded; children are not drawn into
                        // this picture.
                        Picture().let { picture ->
                            picture.beginRecording(scaledWidth, scaledHeight).also { canvas ->
                                canvas.scale(scale, scale)
                                background.draw(canvas)
                            }
                            picture.endRecording()
                            picture
                        }
                    }
                this.picture = measuredTime.value
                val millis = measuredTime.duration.inWholeMilliseconds
                // Whole milliseconds times 1000, kept at least 1000; the upper bound max(millis,
                // 1000) * 1000 never falls below the value, so 0 ms gives 1000 and 3 ms gives
                // 3000.
                val duration = millis * 1000
                captureDuration =
                    duration.coerceIn(
                        1000L,
                        max(millis, 1000L) * 1000,
                    )
            }
        } else {
            // Masking takes priority over the texture and surface branches, so those views are
            // then recorded with draw() instead of PixelCopy.
            if (maskSensitive) {
                viewType = ViewType.BASIC_VIEW
                this.picture =
                    Picture().apply {
                        val canvas =
                            MaskingCanvas(beginRecording(this@ViewScreenshot.width, this@ViewScreenshot.height))
                        canvas.delegate.scale(scale, scale)
                        view.draw(canvas)
                        endRecording()
                    }
            } else {
                when (view) {
                    is TextureView -> {
                        viewType = ViewType.TEXTURE_VIEW
                        captureTextureView(view, bitmapPool, logger)
                    }

                    is SurfaceView -> {
                        viewType = ViewType.SURFACE_VIEW
                        captureSurfaceView(view, bitmapPool, logger)
                    }

                    else -> {
                        viewType = ViewType.BASIC_VIEW
                        this.picture =
                            Picture().apply {
                                val canvas = beginRecording(this@ViewScreenshot.width, this@ViewScreenshot.height)
                                canvas.scale(scale, scale)
                                view.draw(canvas)
                                endRecording()
                            }
                    }
                }
            }
        }
    }

    fun captureSurfaceView(
        view: SurfaceView,
        bitmapPool: BitmapPool,
        logger: Logger,
    ) {
        if (scaledWidth <= 0 || scaledHeight <= 0) return
        // The bitmap is stored before the copy finishes; PixelCopy fills it on the handler thread,
        // and encode later releases it to the pool.
        val bitmap = bitmapPool.obtain(scaledWidth, scaledHeight)
        // A fresh thread per request delivers the callback, which quits the thread after logging
        // the result.
        val handlerThread = HandlerThread("AmpSurfaceScreenshot")
        handlerThread.start()

        val handler =
            Handler(handlerThread.looper)
        this.bitmap = bitmap
        try {
            // PixelCopy copies the surface contents scaled to the bitmap's size.
            PixelCopy.request(view, bitmap, { copyResult ->
                if (copyResult == PixelCopy.SUCCESS) {
                    logger.amplitudeLogger?.debug("Successfully copied surface view to bitmap")
                } else {
                    logger.reportError(CopyFailedException(copyResult))
                }
                handlerThread.quitSafely()
            }, handler)
        } catch (e: Throwable) {
            // A request that throws never calls back, so the thread is quit here.
            handlerThread.quitSafely()
            throw e
        }
    }

    fun captureTextureView(
        view: TextureView,
        bitmapPool: BitmapPool,
        logger: Logger,
    ) {
        if (scaledWidth <= 0 || scaledHeight <= 0) return
        // Until its surface texture is available, a texture view has nothing to copy.
        val surface = Surface(view.surfaceTexture ?: return)
        val bitmap = bitmapPool.obtain(scaledWidth, scaledHeight)
        val handlerThread = HandlerThread("AmpTextureScreenshot")
        handlerThread.start()
        val handler =
            Handler(handlerThread.looper)
        this.bitmap = bitmap
        // The Surface made from the texture is released in the callback once the copy has ended,
        // whatever its result.
        PixelCopy.request(surface, bitmap, { copyResult ->
            surface.release()
            if (copyResult == PixelCopy.SUCCESS) {
                logger.amplitudeLogger?.debug("Successfully copied texture view to bitmap")
            } else {
                // Failures here are only logged, unlike the surface path, which reports a
                // CopyFailedException.
                logger.error("Failed to copy texture view to bitmap: $copyResult")
            }
            handlerThread.quitSafely()
        }, handler)
    }

    override fun onViewAttachedToWindow(v: View) = Unit

    /**
     * Removes both listeners, so dirty stops updating once the view leaves its window.
     */
    override fun onViewDetachedFromWindow(v: View) {
        v.viewTreeObserver.removeOnPreDrawListener(this)
        v.removeOnAttachStateChangeListener(this)
    }

    override fun onPreDraw(): Boolean {
        dirty = viewRef.get()?.isDirty ?: false
        // Returning true never cancels the pending draw.
        return true
    }

    override fun encode(
        viewCache: CacheState,
        logger: Logger,
    ): String? {
        try {
            // Runs at most once: the finally block clears bitmap and picture, so later calls
            // return the cached string or null.
            if (encoded == null && (bitmap != null || picture != null)) {
                // A copied bitmap is encoded as it is; otherwise the picture is drawn into a pooled one.
                bitmap = (bitmap ?: viewCache.bitmapPool.value.obtain(scaledWidth, scaledHeight))
                    .also { encodeBitmap ->
                        val canvas = Canvas(encodeBitmap)
                        // For a PixelCopy bitmap, picture is null and nothing is drawn over the
                        // copy.
                        picture?.draw(canvas)
                        encoded = BitmapCodec.base64(encodeBitmap)
                        // Clears the bitmap after encoding so it goes back to the pool empty.
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                    }
            }
        } catch (e: Throwable) {
            logger.logError(e, ScreenshotLogMessages.captureFailed)
        } finally {
            // Every bitmap, including one filled by PixelCopy, goes back to the pool here on
            // success or failure.
            bitmap?.let { viewCache.bitmapPool.value.release(it) }
            bitmap = null
            picture = null
        }
        return encoded
    }

    private companion object {

        // Containers and image-like views are captured at a lower resolution.
        fun scaleFor(view: View): Float =
            if (view is ViewGroup || view is ImageView || view is TextureView || view is SurfaceView) {
                0.25f
            } else {
                // A 400 by 100 plain view becomes 200 by 50; a 400 by 100 ImageView becomes 100 by
                // 25.
                0.5f
            }
    }

}
