/*
 * Turns double taps into a zoom toggle and confirmed single taps into the view's tap callback.
 */
package app.palette

import android.view.GestureDetector
import android.view.MotionEvent

class ZoomGestureListener(
    private val view: ZoomRecyclerView
) : GestureDetector.SimpleOnGestureListener() {
    override fun onDoubleTap(e: MotionEvent): Boolean {
        if (!view.zoomEnabled) return false
        // A zoomed view animates back to 1; otherwise it zooms to 2.5 around the tap point.
        val target = if (view.isZoomed) 1f else 2.5f
        view.animateZoom(target, e.x, e.y)
        return true
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        view.onSingleTap?.invoke()
        return true
    }
}
