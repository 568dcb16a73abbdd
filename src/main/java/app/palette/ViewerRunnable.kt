/*
 * Performs one viewer action chosen by `kind`. The actions are: showing the unavailable-document
 * error, releasing the renderer, descriptor and temp file, reopening and laying out pages,
 * signalling readiness, fading the page indicator, or scheduling sharp detail tiles. The tile path
 * runs only while the continuous scroller is idle. For each visible page, it intersects the page
 * box with the visible rectangle. It then submits a `PageRenderTask` to the viewer's executor
 * unless the current detail already covers that area at this zoom.
 */
package app.palette

import android.graphics.RectF
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.palette.DocumentView.PageHolder
import kotlin.math.roundToInt

class ViewerRunnable(private val viewer: DocumentView, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                        // The destroyed check keeps a late run from touching views after teardown.
                        if (!viewer.destroyed) {
                            viewer.loadingView.visibility = View.GONE
                            viewer.messageView.text = LocalizedStrings.getLocalizedString(viewer.context, R.string.pdfv_unavailable)
                            viewer.errorView.visibility = View.VISIBLE
                            viewer.onError?.invoke()
                        }
                    }
            1 -> {
                        // Each close is wrapped on its own, so one failure still lets the others,
                        // and the file deletion, run.
                        runCatching { viewer.renderer?.close() }
                        runCatching { viewer.descriptor?.close() }
                        viewer.tempFile?.delete()
                    }
            2 -> {
                        // Pages are reset before the renderer is reopened, and layout runs last,
                        // once the renderer is available.
                        viewer.resetPages()
                        viewer.openRenderer()
                        viewer.layoutPages()
                    }
            3 -> {
                        if (!viewer.destroyed) {
                            viewer.resetPages()
                            viewer.onReady?.invoke()
                        }
                    }
            4 -> {
                        viewer.pageIndicator.animate().alpha(0f).setDuration(250).start()
                    }
            else -> {
                        if (viewer.destroyed || viewer.pageCount == 0) {
                            // nothing to render
                        } else if (!viewer.scroller.continuous) {
                            for (holder in viewer.holders) holder.clearDetail()
                        } else {
                            // Tiles are scheduled only once scrolling has stopped, to avoid
                            // rendering for positions that are passing by.
                            if (viewer.scroller.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                                val visible = viewer.scroller.visibleRect()
                                val zoom = viewer.scroller.zoom
                                for (i in 0 until viewer.scroller.childCount) {
                                    // Only children that are `PageView`s with a `PageHolder` bound
                                    // to a real page index are considered.
                                    val page = viewer.scroller.getChildAt(i) as? PageView ?: continue
                                    val holder = viewer.scroller.getChildViewHolder(page) as? PageHolder ?: continue
                                    if (holder.pageIndex < 0) continue
                                    val box = page.pageBox
                                    // `pageBox` is relative to the page view, so the child's
                                    // offset is added to compare it with the visible rectangle.
                                    val pageLeft = page.left + box.left
                                    val pageTop = page.top + box.top
                                    val pageRight = page.left + box.right
                                    val pageBottom = page.top + box.bottom
                                    val visLeft = maxOf(visible.left, pageLeft)
                                    val visTop = maxOf(visible.top, pageTop)
                                    val visRight = minOf(visible.right, pageRight)
                                    val visBottom = minOf(visible.bottom, pageBottom)
                                    // An empty or negative intersection frees the detail of a page
                                    // that is no longer on screen.
                                    if (visRight - visLeft <= 0F || visBottom - visTop <= 0F) {
                                        // page scrolled entirely off screen
                                        holder.clearDetail()
                                        continue
                                    }
                                    // The region is converted back to page-local coordinates,
                                    // matching `detailBox`.
                                    val region = RectF(
                                        visLeft - page.left,
                                        visTop - page.top,
                                        visRight - page.left,
                                        visBottom - page.top,
                                    )

                                    // reuse the crisp tile if already rendered at this zoom and over `region`
                                    if (page.detail == null || page.detailZoom != zoom ||
                                        !page.detailBox.contains(region)
                                    ) {
                                        // A copy is taken so the task keeps this box even if the
                                        // page is later re-laid out.
                                        val pageRect = RectF(box)
                                        // Incrementing the holder's generation gives this
                                        // submission a number higher than any earlier one. The
                                        // previous pending task is cancelled without interrupting
                                        // it if it is already running.
                                        val generation = ++holder.generation
                                        holder.pending?.cancel(false)
                                        // Example: a 500 by 300 region at zoom 2.5 gives a 1250 by
                                        // 750 tile. Each side is at least 1 pixel.
                                        val tileWidth = (region.width() * zoom).roundToInt().coerceAtLeast(1)
                                        val tileHeight = (region.height() * zoom).roundToInt().coerceAtLeast(1)
                                        // oversized tiles are not rendered
                                        if (tileWidth.toLong() * tileHeight <= 12000000L) {
                                            holder.pending = viewer.executor.submit(
                                                PageRenderTask(
                                                    viewer,
                                                    holder,
                                                    generation,
                                                    holder.pageIndex,
                                                    pageRect,
                                                    zoom,
                                                    tileWidth,
                                                    tileHeight,
                                                    region,
                                                ),
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
        }
    }
}
