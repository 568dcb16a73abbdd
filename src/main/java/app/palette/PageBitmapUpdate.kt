/*
 * Applies a rendered full-page bitmap on the main thread, unless the viewer has closed or the slot
 * has moved to another generation or page. In those cases the bitmap is recycled.
 */
package app.palette

import android.graphics.Bitmap

internal class PageBitmapUpdate(
    private val viewer: DocumentView,
    private val slot: DocumentView.PageHolder,
    private val generation: Int,
    private val pageIndex: Int,
    private val bitmap: Bitmap,
    private val ratio: Double,
    private val width: Int
) : Runnable {

    override fun run() {
        if (viewer.closed || slot.generation != generation || slot.pageIndex != pageIndex) {
            bitmap.recycle()
            return
        }
        slot.pendingTask = null
        // A changed ratio is stored and, without fitWidth, sets the height, e.g. width 1080 × 1.5
        // = 1620, clamped to 1..100000.
        if (viewer.pageRatios[pageIndex] != ratio) {
            viewer.pageRatios[pageIndex] = ratio
            slot.pageView.setRatio(ratio)
            if (!viewer.fitWidth) {
                slot.pageView.layoutParams = slot.pageView.layoutParams.apply {
                    height = (this@PageBitmapUpdate.width * ratio).toInt().coerceIn(1, 100_000)
                }
            }
        }
        val pageView = slot.pageView
        val previous = pageView.base
        pageView.base = bitmap
        pageView.invalidate()
        // The old bitmap is recycled only after the view points at the new one.
        previous?.recycle()
        if (viewer.scroller.isZoomed) viewer.refreshPages()
    }
}
