/*
 * Pools bitmaps in a map from a packed size key to a stack of free bitmaps. obtain pops the most
 * recently released bitmap of exactly that size, or else allocates a new ARGB_8888 one.
 */
package app.cache

import android.graphics.Bitmap

/**
 * Keeps released bitmaps by size, so that the next capture of that size reuses one.
 */
internal class BitmapPool {
    private val free = HashMap<Long, ArrayList<Bitmap>>()

    fun obtain(width: Int, height: Int): Bitmap =
        free[key(width, height)]?.removeLastOrNull()
            ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    fun release(bitmap: Bitmap) {
        free.getOrPut(key(bitmap.width, bitmap.height)) { ArrayList() }.add(bitmap)
    }

    /**
     * Width goes in the high 32 bits and height in the low 32, so 2x3 and 3x2 get different keys.
     */
    private fun key(width: Int, height: Int) = (width.toLong() shl 32) or height.toLong()
}
