/*
 * Renders one PDF page off the main thread. It produces either a whole-page bitmap or, through the
 * secondary constructor, a zoomed tile of one region. Full pages go back through the viewer's
 * handler as a PageBitmapUpdate, and tiles through showDetail. Both the render step and the
 * main-thread step check that the viewer is open and the slot's generation still matches, so work
 * for a reused slot is dropped. When rendering fails, the bitmap is recycled and a ViewRefresh is
 * posted for the slot.
 */
package app.palette

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.pdf.PdfRenderer
import android.util.Log
import tasks.ViewRefresh
import kotlin.math.sqrt

internal class PageRenderTask(
    private val viewer: DocumentView,
    private val slot: DocumentView.PageHolder,
    private val generation: Int,
    private val pageIndex: Int,
    private val width: Int,
    private val height: Int
) : Runnable {
    /**
     * Null in the full-page form; run takes the tile path only when both pageBox and region are
     * set.
     */
    private var pageBox: RectF? = null
    private var zoom = 1f
    private var region: RectF? = null

    /**
     * A detail tile: [region] of the page drawn in [pageBox] (both in PageView coordinates),
     * rendered at [zoom] into a [tileWidth] x [tileHeight] bitmap.
     */
    constructor(
        viewer: DocumentView,
        slot: DocumentView.PageHolder,
        generation: Int,
        pageIndex: Int,
        pageBox: RectF,
        zoom: Float,
        tileWidth: Int,
        tileHeight: Int,
        region: RectF
    ) : this(viewer, slot, generation, pageIndex, tileWidth, tileHeight) {
        this.pageBox = pageBox
        this.zoom = zoom
        this.region = region
    }

    override fun run() {
        var bitmap: Bitmap? = null
        try {
            // Drops work queued for a slot that was rebound before this task ran.
            if (viewer.closed || slot.generation != generation) return
            val renderer = viewer.renderer ?: return
            val box = pageBox
            val region = region
            if (box != null && region != null) {
                // Assigned to bitmap before rendering, so the catch block can recycle it if
                // rendering fails.
                val tile = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                tile.eraseColor(Color.WHITE)
                bitmap = tile
                renderer.openPage(pageIndex).use { page ->
                    // Page points to PageView pixels, zoomed, with the region's corner at the origin
                    val transform = Matrix()
                    // Example: a 600 pt page drawn 1200 px wide at zoom 2 scales by 4. With
                    // box.left 0 and region.left 300, the shift is -600, so page x 150 lands at
                    // tile x 0.
                    transform.setScale(box.width() / page.width * zoom, box.height() / page.height * zoom)
                    transform.postTranslate((box.left - region.left) * zoom, (box.top - region.top) * zoom)
                    page.render(tile, null, transform, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                }
                // Tiles are handed to the main thread here, and the return skips the full-page
                // path.
                viewer.handler.post { showDetail(tile, region) }
                return
            }
            // Only a fallback; it is replaced by the page's height/width once the page opens, with
            // width floored at 1 against division by zero.
            var ratio = viewer.defaultRatio
            renderer.openPage(pageIndex).use { page ->
                ratio = page.height.toDouble() / maxOf(1, page.width)
                val vw = if (viewer.fitWidth) {
                    // Fit the page into the viewport, keeping its aspect ratio
                    val rect = if (width > 0 && height > 0) {
                        // Example: a 1000×800 viewport with ratio 1.5 wants height 1500, which
                        // exceeds 800. It becomes 533×800, centered horizontally, so vw is 533.
                        var drawW = width.toFloat()
                        var drawH = (width.toFloat() * ratio).toFloat()
                        if (drawH > height) {
                            drawH = height.toFloat()
                            drawW = (height.toFloat() / ratio).toFloat()
                        }
                        val left = (width - drawW) / 2f
                        val top = (height - drawH) / 2f
                        PageRect(left, top, left + drawW, top + drawH)
                    } else {
                        PageRect(0f, 0f, width.toFloat(), height.toFloat())
                    }
                    (rect.right - rect.left).toInt()
                } else {
                    width
                }
                // Clamping keeps the square root and bitmap sizes finite and positive for
                // degenerate pages.
                val safeRatio = ratio.coerceIn(0.05, 20.0)
                val safeWidth = maxOf(1, vw)
                // Keep the bitmap within a fixed pixel budget
                val maxPixels = 2_000_000.0
                // Example: ratio 2.0 gives sqrt(2,000,000 / 2) = 1000. A 1080-wide viewport then
                // renders at 1000×2000.
                val capByAspect = sqrt(maxPixels / safeRatio).toInt().coerceAtLeast(1)
                val renderWidth = minOf(safeWidth, minOf(1600, capByAspect))
                // Height is capped at 4096 even after the width cap.
                val renderHeight = (renderWidth * safeRatio).toInt().coerceIn(1, 4096)
                val rendered = Bitmap.createBitmap(renderWidth, renderHeight, Bitmap.Config.ARGB_8888)
                rendered.eraseColor(Color.WHITE)
                bitmap = rendered
                page.render(rendered, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            }
            // Passes the unclamped ratio and layout width so the main thread can resize the page
            // view.
            viewer.handler.post(PageBitmapUpdate(viewer, slot, generation, pageIndex, bitmap!!, ratio, width))
        } catch (error: Throwable) {
            // Only Exception and OutOfMemoryError are absorbed, and any other Throwable is
            // rethrown.
            if (error is Exception || error is OutOfMemoryError) {
                Log.w("PdfDocumentView", "Cannot render PDF page $pageIndex", error)
                bitmap?.recycle()
                viewer.handler.post(ViewRefresh(slot, generation, 2))
            } else {
                throw error
            }
        }
    }

    private fun showDetail(tile: Bitmap, region: RectF) {
        // Also checks pageIndex, since the slot may now show a different page.
        if (viewer.closed || slot.generation != generation || slot.pageIndex != pageIndex) {
            tile.recycle()
            return
        }
        slot.pending = null
        val pageView = slot.pageView
        // The new tile is installed before the old one is recycled.
        val previous = pageView.detail
        pageView.detail = tile
        pageView.detailBox.set(region)
        pageView.detailZoom = zoom
        pageView.invalidate()
        previous?.recycle()
    }
}
