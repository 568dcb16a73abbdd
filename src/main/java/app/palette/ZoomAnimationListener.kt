/*
 * On each animation frame, zooms linearly from start to end about a fixed focus. For example, 1 to
 * 3 at fraction 0.25 gives 1.5.
 */
package app.palette

import android.animation.ValueAnimator

internal class ZoomAnimationListener(
    private val owner: ZoomRecyclerView,
    private val start: Float,
    private val end: Float,
    private val focusX: Float,
    private val focusY: Float
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        owner.zoomAt(start + (end - start) * animation.animatedFraction, focusX, focusY)
    }
}
