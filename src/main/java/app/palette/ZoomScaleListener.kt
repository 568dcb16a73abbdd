/*
 * Turns pinch gestures into zoom: pinches begin only when zoom is enabled, and each step
 * multiplies the current zoom by the pinch factor around its focus.
 */
package app.palette

import android.view.ScaleGestureDetector

class ZoomScaleListener(
    private val view: ZoomRecyclerView
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean = view.zoomEnabled

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val zoom = view.zoom * detector.scaleFactor
        view.zoomAt(zoom, detector.focusX, detector.focusY)
        return true
    }
}
