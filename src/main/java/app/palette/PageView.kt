/*
 * Draws one page as a white rectangle with a low-resolution `base` bitmap stretched over it. An
 * optional sharp `detail` bitmap can be drawn over part of the page. `pageBox` is recomputed
 * whenever the view size, `ratio` or `fitWholePage` changes, and both drawing and the view outline
 * follow it. The `night` setter applies one colour filter to both paints, so the background and
 * both bitmaps change together.
 */
package app.palette

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.ViewOutlineProvider
import kotlin.math.roundToInt
import kotlin.math.sqrt

@android.annotation.SuppressLint("ViewConstructor", "ViewInit")
class PageView(context: Context) : View(context) {
    private val pagePaint: Paint

    init {
        pagePaint = Paint().apply {
            color = Color.WHITE
        }
        // The outline follows `pageBox` rather than the view bounds, so outline effects match the
        // drawn page even when it is letterboxed.
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                val pageBox = this@PageView.pageBox
                outline.setRect(
                    pageBox.left.roundToInt(),
                    pageBox.top.roundToInt(),
                    pageBox.right.roundToInt(),
                    pageBox.bottom.roundToInt(),
                )
            }
        }
    }

    /**
     * Height divided by width: the page's height is computed as width times this value.
     */
    private var ratio = sqrt(2.0)
    /**
     * Area in view coordinates where `detail` is drawn. It is compared against the visible region
     * to decide whether a tile can be reused.
     */
    val detailBox = RectF()
    var detail: Bitmap? = null
    /**
     * Zoom at which `detail` was rendered. A tile whose zoom differs from the scroller's current
     * zoom gets re-rendered.
     */
    var detailZoom = 0f
    private val detailPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    val pageBox = RectF()
    var base: Bitmap? = null
    var night: Boolean = false
        set(value) {
            // Only a real change swaps the filters and redraws.
            if (field != value) {
                field = value
                val filter: ColorMatrixColorFilter? = if (value) nightFilter else null
                detailPaint.colorFilter = filter
                pagePaint.colorFilter = filter
                invalidate()
            }
        }
    /** When true, `pageBox` fits the whole page inside the view. */
    var fitWholePage = false
        set(value) {
            field = value
            updatePageBox()
        }

    fun getRatio(): Double = ratio

    /**
     * Exact equality check, so setting the same ratio again skips the relayout.
     */
    fun setRatio(value: Double) {
        if (ratio != value) {
            ratio = value
            updatePageBox()
        }
    }

    /**
     * Example with fitWholePage on, a 1000 by 1000 view and ratio √2: the width-first height of
     * 1414 is too tall, so the page becomes 707 by 1000 with left at 146.5.
     */
    private fun updatePageBox() {
        val w = width
        val h = height
        val pageRect = if (fitWholePage && w > 0 && h > 0) {
            // Fit page inside the view: constrained by width first, then by height
            var pageWidth = w.toFloat()
            var pageHeight = (pageWidth * ratio).toFloat()
            if (pageHeight > h) {
                pageHeight = h.toFloat()
                pageWidth = (pageHeight / ratio).toFloat()
            }
            val left = (w - pageWidth) / 2
            val top = (h - pageHeight) / 2
            PageRect(left, top, left + pageWidth, top + pageHeight)
        } else PageRect(0F, 0F, w.toFloat(), h.toFloat())
        pageBox.set(pageRect.left, pageRect.top, pageRect.right, pageRect.bottom)
        // The outline is cached by the framework, so it has to be invalidated whenever `pageBox`
        // moves.
        invalidateOutline()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updatePageBox()
    }

    override fun onDraw(canvas: Canvas) {
        val box = pageBox
        // An empty box, as in a zero-sized view, draws nothing at all.
        if (box.isEmpty) return
        canvas.drawRect(box, pagePaint)
        // Recycled bitmaps are skipped, since drawing them would throw.
        val base = base?.takeUnless(Bitmap::isRecycled)
        if (base != null) {
            canvas.drawBitmap(base, null, box, detailPaint)
        }
        val detail = detail?.takeUnless(Bitmap::isRecycled)
        if (detail != null) {
            canvas.drawBitmap(detail, null, detailBox, detailPaint)
        }
    }

    companion object {
        /**
         * Scales each colour channel by -0.85 and adds 240, leaving alpha unchanged. White 255
         * becomes about 23, and black becomes 240.
         */
        private val nightFilter = ColorMatrixColorFilter(
            ColorMatrix(
                floatArrayOf(
                    -0.85f, 0f, 0f, 0f, 240f,
                    0f, -0.85f, 0f, 0f, 240f,
                    0f, 0f, -0.85f, 0f, 240f,
                    0f, 0f, 0f, 1f, 0f,
                ),
            ),
        )
    }
}
