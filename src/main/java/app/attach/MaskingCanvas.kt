/*
 * Wraps a real Canvas so a view can be drawn with its text hidden. Every text entry point measures
 * its run and draws a filled rectangle instead, spanning the paint's ascent to descent around the
 * baseline. Saving, clipping, transforms and all non-text drawing go straight to the delegate.
 * Because the delegate holds the matrix and clip, each block lands where the glyphs would have
 * been. All text calls end in one shared block helper, which copies the caller's paint into a
 * single reused fill paint.
 */
package app.attach

import android.graphics.Bitmap
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Picture
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.fonts.Font
import android.graphics.text.MeasuredText

/**
 * Passes shapes, colours, pictures and transforms on to [delegate], and draws every text as solid
 * blocks of its paint's colour where the glyphs would be.
 */
internal class MaskingCanvas(val delegate: Canvas) : Canvas() {
    /**
     * Reused for every block and overwritten from the caller's paint each time. A block therefore
     * keeps that paint's colour, alpha and shader, but it is filled rather than stroked.
     */
    private val blockPaint = Paint()

    /**
     * Turns a run's x, baseline and width into a rectangle. Alignment shifts the left edge as the
     * glyphs would be shifted: for x = 100 and width 40, LEFT spans 100..140, CENTER spans 80..120
     * and RIGHT spans 60..100. Vertically, with baseline 50, ascent -12 and descent 3, the block
     * covers 38..53.
     */
    private fun block(left: Float, baseline: Float, width: Float, paint: Paint) {
        val start = when (paint.textAlign) {
            Paint.Align.CENTER -> left - width / 2
            Paint.Align.RIGHT -> left - width
            else -> left
        }
        // The paint is copied rather than restyled in place, so the view's own paint keeps its
        // stroke style for its later draws.
        blockPaint.set(paint)
        blockPaint.style = Paint.Style.FILL
        // Ascent and descent are read from the caller's paint, so the height follows its text size
        // and typeface.
        delegate.drawRect(start, baseline + paint.ascent(), start + width, baseline + paint.descent(), blockPaint)
    }

    /**
     * Only the chars from start until end are measured, so drawing a substring masks just that
     * substring's extent.
     */
    private fun block(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) =
        block(x, y, paint.measureText(text, start, end), paint)

    /**
     * The char-array form measures count chars starting at index.
     */
    override fun drawText(text: CharArray, index: Int, count: Int, x: Float, y: Float, paint: Paint) =
        block(x, y, paint.measureText(text, index, count), paint)

    override fun drawText(text: String, x: Float, y: Float, paint: Paint) = block(text, 0, text.length, x, y, paint)

    override fun drawText(text: String, start: Int, end: Int, x: Float, y: Float, paint: Paint) =
        block(text, start, end, x, y, paint)

    override fun drawText(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) =
        block(text, start, end, x, y, paint)

    /**
     * Run variants measure only the drawn range. The context range and the isRtl flag do not
     * change the block, which is placed by the paint's alignment alone.
     */
    override fun drawTextRun(
        text: CharArray, index: Int, count: Int, contextIndex: Int, contextCount: Int,
        x: Float, y: Float, isRtl: Boolean, paint: Paint,
    ) = block(x, y, paint.measureText(text, index, count), paint)

    override fun drawTextRun(
        text: CharSequence, start: Int, end: Int, contextStart: Int, contextEnd: Int,
        x: Float, y: Float, isRtl: Boolean, paint: Paint,
    ) = block(text, start, end, x, y, paint)

    /**
     * MeasuredText already holds the glyph widths, so the width of start..end is read from it
     * instead of measuring again.
     */
    override fun drawTextRun(
        text: MeasuredText, start: Int, end: Int, contextStart: Int, contextEnd: Int,
        x: Float, y: Float, isRtl: Boolean, paint: Paint,
    ) = block(x, y, text.getWidth(start, end), paint)

    /**
     * Text along a path is masked with the bounding box of the whole path. The h and v offsets
     * take no part in it.
     */
    override fun drawTextOnPath(text: String, path: Path, hOffset: Float, vOffset: Float, paint: Paint) =
        pathBlock(path, paint)

    override fun drawTextOnPath(
        text: CharArray, index: Int, count: Int, path: Path, hOffset: Float, vOffset: Float, paint: Paint,
    ) = pathBlock(path, paint)

    private fun pathBlock(path: Path, paint: Paint) {
        val bounds = RectF()
        // Fills bounds with the path's box in the path's own coordinates. The delegate's current
        // matrix then places the box, as it would place the text.
        @Suppress("DEPRECATION") path.computeBounds(bounds, true)
        blockPaint.set(paint)
        blockPaint.style = Paint.Style.FILL
        delegate.drawRect(bounds, blockPaint)
    }

    /**
     * positions holds an x,y pair per glyph, starting at positionOffset. The block runs from the
     * first glyph's x to the last glyph's x plus one text size, on the first glyph's y as
     * baseline. For example, 3 glyphs at x 10, 20 and 30 with textSize 16 give width 30 - 10 + 16
     * = 36, so the block spans 10..46.
     */
    override fun drawGlyphs(
        glyphIds: IntArray, glyphIdOffset: Int, positions: FloatArray, positionOffset: Int,
        glyphCount: Int, font: Font, paint: Paint,
    ) {
        // With no glyphs there is no position to read, and the indexing below would go out of
        // range.
        if (glyphCount == 0) return
        val x = positions[positionOffset]
        val last = positions[positionOffset + 2 * (glyphCount - 1)]
        block(x, positions[positionOffset + 1], last - x + paint.textSize, paint)
    }

    /**
     * Size and density come from the delegate, so views that size their drawing from the canvas
     * see the real target.
     */
    override fun getWidth() = delegate.width
    override fun getHeight() = delegate.height
    override fun getDensity() = delegate.density
    override fun setDensity(density: Int) { delegate.density = density }
    /**
     * Reported as false whatever the delegate is, so drawing code that checks this takes its
     * non-hardware path.
     */
    override fun isHardwareAccelerated() = false

    /**
     * Saves and restores pass through, so states set while drawing text also apply to the blocks
     * drawn on the delegate. The save counts returned are the delegate's own.
     */
    override fun save() = delegate.save()
    override fun saveLayer(bounds: RectF?, paint: Paint?) = delegate.saveLayer(bounds, paint)
    override fun saveLayer(left: Float, top: Float, right: Float, bottom: Float, paint: Paint?) =
        delegate.saveLayer(left, top, right, bottom, paint)
    override fun saveLayerAlpha(bounds: RectF?, alpha: Int) = delegate.saveLayerAlpha(bounds, alpha)
    override fun saveLayerAlpha(left: Float, top: Float, right: Float, bottom: Float, alpha: Int) =
        delegate.saveLayerAlpha(left, top, right, bottom, alpha)
    override fun restore() = delegate.restore()
    override fun getSaveCount() = delegate.saveCount
    override fun restoreToCount(saveCount: Int) = delegate.restoreToCount(saveCount)

    /**
     * Transforms act on the delegate. block() draws on the delegate directly, so the blocks pick
     * up these transforms too.
     */
    override fun translate(dx: Float, dy: Float) = delegate.translate(dx, dy)
    override fun scale(sx: Float, sy: Float) = delegate.scale(sx, sy)
    override fun rotate(degrees: Float) = delegate.rotate(degrees)
    override fun skew(sx: Float, sy: Float) = delegate.skew(sx, sy)
    override fun concat(matrix: Matrix?) = delegate.concat(matrix)
    override fun setMatrix(matrix: Matrix?) = delegate.setMatrix(matrix)
    @Deprecated("as Canvas") override fun getMatrix(ctm: Matrix) = @Suppress("DEPRECATION") delegate.getMatrix(ctm)

    /**
     * Clips act on the delegate as well, so a block is cut off wherever the text would have been
     * cut off.
     */
    override fun clipRect(rect: RectF) = delegate.clipRect(rect)
    override fun clipRect(rect: Rect) = delegate.clipRect(rect)
    override fun clipRect(left: Float, top: Float, right: Float, bottom: Float) = delegate.clipRect(left, top, right, bottom)
    override fun clipRect(left: Int, top: Int, right: Int, bottom: Int) = delegate.clipRect(left, top, right, bottom)
    override fun clipOutRect(left: Float, top: Float, right: Float, bottom: Float) =
        delegate.clipOutRect(left, top, right, bottom)
    override fun clipOutRect(rect: RectF) = delegate.clipOutRect(rect)
    override fun clipOutRect(rect: Rect) = delegate.clipOutRect(rect)
    override fun clipPath(path: Path) = delegate.clipPath(path)
    override fun clipOutPath(path: Path) = delegate.clipOutPath(path)
    override fun getClipBounds(bounds: Rect) = delegate.getClipBounds(bounds)
    override fun quickReject(rect: RectF) = delegate.quickReject(rect)
    override fun quickReject(path: Path) = delegate.quickReject(path)
    override fun quickReject(left: Float, top: Float, right: Float, bottom: Float) =
        delegate.quickReject(left, top, right, bottom)

    /**
     * Colours, shapes, bitmaps and pictures are drawn unchanged, so everything but text shows as
     * it is.
     */
    override fun drawColor(color: Int) = delegate.drawColor(color)
    override fun drawColor(color: Int, mode: PorterDuff.Mode) = delegate.drawColor(color, mode)
    override fun drawColor(color: Int, mode: BlendMode) = delegate.drawColor(color, mode)
    override fun drawARGB(a: Int, r: Int, g: Int, b: Int) = delegate.drawARGB(a, r, g, b)
    override fun drawRGB(r: Int, g: Int, b: Int) = delegate.drawRGB(r, g, b)
    override fun drawPaint(paint: Paint) = delegate.drawPaint(paint)
    /**
     * block() draws on delegate.drawRect directly, not through this override.
     */
    override fun drawRect(rect: RectF, paint: Paint) = delegate.drawRect(rect, paint)
    override fun drawRect(r: Rect, paint: Paint) = delegate.drawRect(r, paint)
    override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) =
        delegate.drawRect(left, top, right, bottom, paint)
    override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) = delegate.drawRoundRect(rect, rx, ry, paint)
    override fun drawRoundRect(left: Float, top: Float, right: Float, bottom: Float, rx: Float, ry: Float, paint: Paint) =
        delegate.drawRoundRect(left, top, right, bottom, rx, ry, paint)
    override fun drawOval(oval: RectF, paint: Paint) = delegate.drawOval(oval, paint)
    override fun drawOval(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) =
        delegate.drawOval(left, top, right, bottom, paint)
    override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) = delegate.drawCircle(cx, cy, radius, paint)
    override fun drawArc(oval: RectF, startAngle: Float, sweepAngle: Float, useCenter: Boolean, paint: Paint) =
        delegate.drawArc(oval, startAngle, sweepAngle, useCenter, paint)
    override fun drawArc(
        left: Float, top: Float, right: Float, bottom: Float, startAngle: Float, sweepAngle: Float,
        useCenter: Boolean, paint: Paint,
    ) = delegate.drawArc(left, top, right, bottom, startAngle, sweepAngle, useCenter, paint)
    override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) =
        delegate.drawLine(startX, startY, stopX, stopY, paint)
    override fun drawLines(pts: FloatArray, paint: Paint) = delegate.drawLines(pts, paint)
    override fun drawPoint(x: Float, y: Float, paint: Paint) = delegate.drawPoint(x, y, paint)
    override fun drawPath(path: Path, paint: Paint) = delegate.drawPath(path, paint)
    override fun drawRegion(region: Region, paint: Paint) = delegate.drawRegion(region, paint)
    override fun drawBitmap(bitmap: Bitmap, left: Float, top: Float, paint: Paint?) = delegate.drawBitmap(bitmap, left, top, paint)
    override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) = delegate.drawBitmap(bitmap, src, dst, paint)
    override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: Rect, paint: Paint?) = delegate.drawBitmap(bitmap, src, dst, paint)
    override fun drawBitmap(bitmap: Bitmap, matrix: Matrix, paint: Paint?) = delegate.drawBitmap(bitmap, matrix, paint)
    override fun drawPicture(picture: Picture) = delegate.drawPicture(picture)
    override fun drawPicture(picture: Picture, dst: RectF) = delegate.drawPicture(picture, dst)
    override fun drawPicture(picture: Picture, dst: Rect) = delegate.drawPicture(picture, dst)
}
