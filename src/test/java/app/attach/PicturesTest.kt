/*
 * Checks several things on the example screen under Robolectric. Full snapshots must carry each
 * view's picture, and masking must cover text. Pictures must be reused until a view redraws, and
 * MaskingCanvas must turn drawn text into solid blocks while keeping shapes. Surface and texture
 * views must be recorded, and no surface-copy thread may be left alive. Pictures are decoded from
 * each element's style, and text coverage is measured with textCover.
 */
package app.attach

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.view.SurfaceView
import android.view.TextureView
import android.widget.TextView
import app.replay.support.CacheState
import com.amplitude.android.sessionreplay.config.MaskLevel
import com.amplitude.android.sessionreplay.config.PrivacyConfig
import example.ExampleActivity
import example.ExampleHost
import example.attribute
import example.fullSnapshots
import example.named
import example.picture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowView

@RunWith(RobolectricTestRunner::class)
class PicturesTest {
    /**
     * Returns the newest full snapshot among the host's stored events.
     */
    private fun ExampleHost.latest() = events().fullSnapshots().last()

    /** The share of the pixels in the text's box, at the picture's scale, that have the text's colour. */
    private fun Bitmap.textCover(view: TextView, scale: Float): Float {
        val layout = view.layout
        // The box spans the first line's left and right in view pixels, scaled to the picture. One
        // pixel is trimmed from each side to keep anti-aliased edges out.
        val left = ((view.totalPaddingLeft + layout.getLineLeft(0)) * scale).toInt() + 1
        val right = ((view.totalPaddingLeft + layout.getLineRight(0)) * scale).toInt() - 1
        val baseline = view.totalPaddingTop + layout.getLineBaseline(0)
        // Ascent is negative, so baseline plus ascent lies above the baseline; top and bottom are
        // scaled and trimmed by a pixel like the sides.
        val top = ((baseline + view.paint.ascent()) * scale).toInt() + 1
        val bottom = ((baseline + view.paint.descent()) * scale).toInt() - 1
        val box = (left until right).flatMap { x -> (top until bottom).map { y -> getPixel(x, y) } }
        // A text drawn as a block in its own colour gives 1.0. Ordinary glyphs leave gaps, so they
        // give less. An empty box gives 0/0, which is NaN.
        return box.count { it == view.currentTextColor }.toFloat() / box.size
    }

    @Test
    fun fullSnapshotCarriesEachViewsPicture() {
        // The text colour is set to a known value, because textCover matches pixels against
        // currentTextColor.
        val host = ExampleHost().open { it.secret.setTextColor(Color.BLACK) }
        val snapshot = host.latest()
        // The title is found by its 60px height. Its 320 by 60 layout is pictured at 160 by 30,
        // hence the 0.5 scale passed to textCover.
        val title = snapshot.named("android.widget.TextView").first { "height:60px" in it.attribute("style")!! }.picture()!!
        assertEquals(160 to 30, title.width to title.height)
        // Unmasked text covers only part of its box, so the share must fall between the two
        // bounds.
        assertTrue(title.textCover(host.activity.title, 0.5f) in 0.01f..0.9f)
        // Exactly one LinearLayout, the panel, has a picture. The yellow of its GradientDrawable
        // must show at (40, 27) of its 80 by 55 bitmap.
        val panel = snapshot.named("android.widget.LinearLayout").single { it.picture() != null }.picture()!!
        assertEquals(80 to 55, panel.width to panel.height)
        assertEquals(Color.YELLOW, panel.getPixel(40, 27))
        // The root's plain white colour is expected as a background-color style rather than as a
        // picture.
        assertTrue(snapshot.named("android.widget.LinearLayout").any { "background-color:rgba(255,255,255,1.0)" in it.attribute("style")!! })
        // The amp-mask EditText's text must be wholly covered by the colour block.
        assertEquals(1f, snapshot.named("android.widget.EditText").single().picture()!!.textCover(host.activity.secret, 0.5f))
    }

    @Test
    fun conservativeMasksEveryTextButUnmasked() {
        // Under CONSERVATIVE, even the untagged title is expected to be fully masked.
        val host = ExampleHost(PrivacyConfig(MaskLevel.CONSERVATIVE)).open { it.title.setTextColor(Color.BLACK) }
        val title = host.latest().named("android.widget.TextView").first { "height:60px" in it.attribute("style")!! }
        assertEquals(1f, title.picture()!!.textCover(host.activity.title, 0.5f))

        // A different session id gives this host its own stored file. The amp-unmask tag must
        // bring the title's text back.
        val unmasked = ExampleHost(PrivacyConfig(MaskLevel.CONSERVATIVE), sessionId = 7).open { it.title.tag = "amp-unmask" }
        val shown = unmasked.latest().named("android.widget.TextView").first { "height:60px" in it.attribute("style")!! }
        assertTrue(shown.picture()!!.textCover(unmasked.activity.title, 0.5f) < 0.9f)
    }

    @Test
    fun pictureIsKeptUntilTheViewRedraws() {
        val view = Robolectric.buildActivity(ExampleActivity::class.java).setup().get().title
        val cache = CacheState(PrivacyConfig(), Logger())
        // Asking for the view's screenshot again with no redraw between must give the very same
        // object. After the text changes and the looper runs, a new object is expected.
        val first = cache.screenshots[cache.createKey(view, 1, null)]
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(first, cache.screenshots[cache.createKey(view, 1, null)])
        view.text = "redrawn"
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(first, cache.screenshots[cache.createKey(view, 1, null)])
    }

    @Test
    fun maskingCanvasBlocksTextAndKeepsShapes() {
        val bitmap = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888)
        // The wrapper is drawn on like a normal canvas, while the real pixels land in bitmap.
        val canvas = MaskingCanvas(Canvas(bitmap))
        canvas.drawColor(Color.WHITE)
        canvas.drawRect(0f, 30f, 100f, 40f, Paint().apply { color = Color.BLUE })
        val paint = Paint().apply { color = Color.RED; textSize = 20f }
        canvas.drawText("Wide text", 2f, 20f, paint)
        // The text's measured end. Every pixel from one below the ascent to the baseline, and from
        // 3 to end - 2, must be red, so glyph gaps are filled.
        val end = (2 + paint.measureText("Wide text")).toInt()
        for (x in 3 until end - 1) {
            for (y in (20 + paint.ascent()).toInt() + 1 until 20) assertEquals(Color.RED, bitmap.getPixel(x, y))
        }
        // Two pixels past the measured end stays white, so the block does not spread beyond the
        // text. The blue bar below shows that shapes are drawn unchanged.
        assertEquals(Color.WHITE, bitmap.getPixel(end + 2, 10))
        assertEquals(Color.BLUE, bitmap.getPixel(50, 35))
    }

    @Test
    fun surfaceAndTextureViewsAreRecorded() {
        val host = ExampleHost().open {
            // Both views are added at 100 by 40. Only SurfaceView's picture is checked;
            // TextureView only has to appear once.
            it.panel.addView(SurfaceView(it), 100, 40)
            it.panel.addView(TextureView(it), 100, 40)
        }
        val snapshot = host.latest()
        assertNotNull(snapshot.named("android.view.SurfaceView").single().picture())
        assertEquals(1, snapshot.named("android.view.TextureView").size)
    }

    @Test
    fun failedSurfaceCopyQuitsItsThread() {
        // With real draw traversals Robolectric's copy of a SurfaceView's surface throws.
        ShadowView.setUseRealDrawTraversals(true)
        try {
            ExampleHost().open { it.panel.addView(SurfaceView(it), 100, 40) }
        } finally {
            // Reset in finally, so later tests run with Robolectric's default even when open
            // throws.
            ShadowView.setUseRealDrawTraversals(false)
        }
        // Copy threads are found by name. Each gets up to a second to end, and then none may still
        // be alive.
        val copyThreads = Thread.getAllStackTraces().keys.filter { it.name == "AmpSurfaceScreenshot" }
        copyThreads.forEach { it.join(1000) }
        assertFalse(copyThreads.any { it.isAlive })
    }
}
