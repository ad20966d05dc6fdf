/*
 * Encodes bitmaps as text for embedding in a snapshot's style as data URLs.
 */
package app.image

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

internal object BitmapCodec {
    /** The bitmap as PNG, in base64 without line breaks. */
    fun base64(bitmap: Bitmap): String {
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the encoder ignores the quality value of 100.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
