/*
 * A RecyclerView that lays its own zoom and pan over normal list scrolling. Children are drawn
 * through a canvas translate-then-scale by panX, panY and zoom, while the list's layout and scroll
 * position stay untouched. Touches first reach a GestureDetector and a ScaleGestureDetector, whose
 * listeners call animateZoom and zoomAt. Once the view is zoomed or touched by several fingers, it
 * cancels the list's own scroll and pans itself, turning pan that hits an edge into real list
 * scrolling when continuous. Flings are split between RecyclerView.fling and an OverScroller
 * stepped in computeScroll. onTransformChanged fires on each transform step, and
 * onTransformSettled fires when a gesture, fling or zoom animation ends.
 */
package app.palette

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.widget.OverScroller
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

class ZoomRecyclerView(
    activity: ComponentActivity
) : RecyclerView(activity, null) {
    var onTransformChanged: (() -> Unit)? = null
    var onTransformSettled: (() -> Unit)? = null
    var onSingleTap: (() -> Unit)? = null
    var zoomEnabled = true
    private val scaleDetector: ScaleGestureDetector
    private val gestureDetector: GestureDetector
    private val scroller = OverScroller(activity)
    private val minFlingVelocity = ViewConfiguration.get(activity).scaledMinimumFlingVelocity
    private val maxFlingVelocity = ViewConfiguration.get(activity)
        .scaledMaximumFlingVelocity

    /**
     * 1 means unzoomed; zoomAt keeps it within 1..MAX_ZOOM.
     */
    var zoom = 1f
        private set
    /**
     * Pan stays within width * (1 - zoom)..0 (height for panY), so content always covers the view;
     * with width 1000 and zoom 2, panX lies in -1000..0.
     */
    var panX = 0f
        private set
    var panY = 0f
        private set
    /**
     * True while this view, not the RecyclerView, owns the current touch stream.
     */
    private var isGesturing = false
    /**
     * computeScroll steps the OverScroller only while this is true.
     */
    private var isFlinging = false
    private var velocityTracker: VelocityTracker? = null
    /**
     * Carries the fractional part of edge overscroll between moves, because scrollBy only accepts
     * whole pixels.
     */
    private var scrollRemainder = 0f
    private var zoomAnimator: ValueAnimator? = null
    /**
     * Centroid of the previous event; moves are measured against it, and it is the fallback when
     * no pointers remain.
     */
    private var lastFocusX = 0f
    private var lastFocusY = 0f
    var vertical = true
    var continuous = true

    init {
        scaleDetector = ScaleGestureDetector(
            activity,
            ZoomScaleListener(this)
        ).apply { isQuickScaleEnabled = false }
        gestureDetector = GestureDetector(
            activity,
            ZoomGestureListener(this)
        )
    }

    /**
     * The small margin above 1 makes a zoom left just above 1 count as unzoomed.
     */
    val isZoomed: Boolean get() = zoom > 1.01f

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // oldw != 0 skips the first layout; on a real resize the transform is dropped because the
        // pan limits depend on the size.
        if (oldw != 0 && (w != oldw || h != oldh)) {
            resetTransform()
        }
    }

    fun resetTransform() {
        zoomAnimator?.cancel()
        scroller.forceFinished(true)
        isFlinging = false
        // The animator and the fling are stopped even when the transform is already the identity,
        // but the callbacks fire only if something changed.
        if (zoom == 1f && panX == 0f && panY == 0f) return
        zoom = 1f
        panX = 0f
        panY = 0f
        invalidate()
        onTransformChanged?.invoke()
        onTransformSettled?.invoke()
    }

    /**
     * The animator runs 0..1 over 220 ms and hands each frame to ZoomAnimationListener along with
     * the starting and target zoom and the focus point.
     */
    fun animateZoom(target: Float, focusX: Float, focusY: Float) {
        zoomAnimator?.cancel()
        val initial = zoom
        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 220L
            interpolator = DecelerateInterpolator()
            addUpdateListener(ZoomAnimationListener(this@ZoomRecyclerView, initial, target, focusX, focusY))
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Cancelling an animator still calls onAnimationEnd; the identity check stops
                    // an older, cancelled animator from clearing a newer one, while settle still
                    // fires.
                    if (zoomAnimator === animation) {
                        zoomAnimator = null
                    }
                    onTransformSettled?.invoke()
                }
            })
        }
        animator.start()
        zoomAnimator = animator
    }

    /**
     * Inverts the draw transform (screen = content * zoom + pan): with width 1000, zoom 2 and panX
     * -500, the visible content spans x 250..750.
     */
    fun visibleRect(): PageRect {
        val left = -panX / zoom
        val top = -panY / zoom
        return PageRect(
            left = left,
            top = top,
            right = (width - panX) / zoom,
            bottom = (height - panY) / zoom
        )
    }

    /**
     * While zoomed or multi-touch, the view takes the touch stream so children never see those
     * moves.
     */
    override fun onInterceptTouchEvent(e: MotionEvent): Boolean =
        if (isZoomed || e.pointerCount > 1) {
            true
        } else {
            super.onInterceptTouchEvent(e)
        }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new touch stops any zoom animation and pan fling, so the finger takes over
                // immediately.
                zoomAnimator?.cancel()
                if (!scroller.isFinished) {
                    scroller.forceFinished(true)
                }
                isFlinging = false
            }
        }
        gestureDetector.onTouchEvent(event)
        if (zoomEnabled) {
            scaleDetector.onTouchEvent(event)
        }
        // On the first event that needs custom handling, the RecyclerView gets a copy turned into
        // ACTION_CANCEL so it drops its own drag. The list scroll is stopped, velocity tracking
        // restarts, and the focus is seeded so the first move does not jump.
        if (!isGesturing && (isZoomed || scaleDetector.isInProgress || event.pointerCount > 1)) {
            val cancel = MotionEvent.obtain(event)
            cancel.action = MotionEvent.ACTION_CANCEL
            super.onTouchEvent(cancel)
            cancel.recycle()
            stopNativeScroll()
            isGesturing = true
            velocityTracker?.recycle()
            velocityTracker = VelocityTracker.obtain()
            val centroid = pointerCentroid(event)
            lastFocusX = centroid.first
            lastFocusY = centroid.second
        }
        if (!isGesturing) {
            return super.onTouchEvent(event)
        }
        velocityTracker?.addMovement(event)
        val centroid = pointerCentroid(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                val dx = centroid.first - lastFocusX
                val dy = centroid.second - lastFocusY
                val desiredX = panX + dx
                val clampedX = desiredX.coerceIn(width * (1f - zoom), 0f)
                val desiredY = panY + dy
                val clampedY = desiredY.coerceIn(height * (1f - zoom), 0f)
                // Overscroll is the part of the finger delta that the clamped pan could not
                // absorb.
                var overscrollX = dx - (clampedX - panX)
                var overscrollY = dy - (clampedY - panY)
                panX = clampedX
                panY = clampedY
                if (continuous) {
                    // Example: at panY 0 and zoom 2, dragging down by 30 leaves overscrollY 30,
                    // which adds -15 to scrollRemainder and calls scrollBy(0, -15), so the list
                    // scrolls back. Dividing by zoom converts screen pixels into list pixels.
                    val magnitude = if (vertical) overscrollY else overscrollX
                    if (magnitude != 0f) {
                        scrollRemainder += -magnitude / zoom
                        val pixels = scrollRemainder.toInt()
                        if (pixels != 0) {
                            scrollRemainder -= pixels
                            if (vertical) scrollBy(0, pixels) else scrollBy(pixels, 0)
                        }
                    }
                }
                invalidate()
                onTransformChanged?.invoke()
                lastFocusX = centroid.first
                lastFocusY = centroid.second
                return true
            }
            // A finger landing or lifting resets the focus, so the jump in the centroid is not
            // taken as movement.
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_POINTER_DOWN,
            MotionEvent.ACTION_POINTER_UP -> {
                lastFocusX = centroid.first
                lastFocusY = centroid.second
                return true
            }
            MotionEvent.ACTION_UP -> {
                val tracker = velocityTracker
                // Velocity is in pixels per second, capped at the system maximum fling velocity.
                tracker?.computeCurrentVelocity(1000, maxFlingVelocity.toFloat())
                var velocityX = tracker?.xVelocity ?: 0f
                var velocityY = tracker?.yVelocity ?: 0f
                isGesturing = false
                velocityTracker?.recycle()
                velocityTracker = null
                // If both axes are below the minimum fling velocity, there is no fling and the
                // gesture settles at once.
                if (abs(velocityX) < minFlingVelocity && abs(velocityY) < minFlingVelocity) {
                    onTransformSettled?.invoke()
                    return true
                }
                // In continuous mode the list's own axis is flung by the RecyclerView, inverted
                // and divided by zoom; that axis is then zeroed so the pan fling below only uses
                // the cross axis.
                if (continuous) {
                    if (vertical) {
                        fling(0, (-velocityY / zoom).toInt())
                        velocityY = 0f
                    } else {
                        fling((-velocityX / zoom).toInt(), 0)
                        velocityX = 0f
                    }
                }
                // The pan fling uses the same bounds as dragging; an unzoomed view has nothing to
                // pan, so it settles instead.
                if (isZoomed && (velocityX != 0f || velocityY != 0f)) {
                    scroller.fling(
                        panX.toInt(),
                        panY.toInt(),
                        velocityX.toInt(),
                        velocityY.toInt(),
                        (width * (1f - zoom)).toInt(),
                        0,
                        (height * (1f - zoom)).toInt(),
                        0
                    )
                    isFlinging = true
                    postInvalidateOnAnimation()
                } else {
                    onTransformSettled?.invoke()
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                isGesturing = false
                velocityTracker?.recycle()
                velocityTracker = null
                onTransformSettled?.invoke()
                return true
            }
        }
        return true
    }

    /**
     * Runs while drawing: each frame advances the scroller, clamps the pan, and requests another
     * frame until the fling ends, then reports settle.
     */
    override fun computeScroll() {
        super.computeScroll()
        if (!isFlinging) return
        if (scroller.computeScrollOffset()) {
            panX = scroller.currX.toFloat().coerceIn(width * (1f - zoom), 0f)
            panY = scroller.currY.toFloat().coerceIn(height * (1f - zoom), 0f)
            onTransformChanged?.invoke()
            postInvalidateOnAnimation()
        } else {
            isFlinging = false
            onTransformSettled?.invoke()
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        // With the identity transform, children draw normally; otherwise translate then scale so
        // screen = content * zoom + pan, matching visibleRect.
        if (zoom == 1f && panX == 0f && panY == 0f) {
            super.dispatchDraw(canvas)
            return
        }
        val count = canvas.save()
        canvas.translate(panX, panY)
        canvas.scale(zoom, zoom)
        super.dispatchDraw(canvas)
        canvas.restoreToCount(count)
    }

    override fun onDetachedFromWindow() {
        zoomAnimator?.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * Keeps the content point under the focus fixed: at zoom 1 and pan 0 with width 1000, zooming
     * to 2 at x 500 gives contentX 500 and panX -500. Clamping near an edge can shift that point,
     * and this method never reports settle.
     */
    fun zoomAt(target: Float, focusX: Float, focusY: Float) {
        val oldZoom = zoom
        val newZoom = target.coerceIn(1f, MAX_ZOOM)
        val contentX = (focusX - panX) / oldZoom
        val contentY = (focusY - panY) / oldZoom
        panX = (focusX - contentX * newZoom).coerceIn(width * (1f - newZoom), 0f)
        panY = (focusY - contentY * newZoom).coerceIn(height * (1f - newZoom), 0f)
        zoom = newZoom
        invalidate()
        onTransformChanged?.invoke()
    }

    private fun stopNativeScroll() {
        stopScroll()
    }

    private fun pointerCentroid(event: MotionEvent): Pair<Float, Float> {
        // On ACTION_POINTER_UP the lifting finger is still in the event, so it is left out and the
        // focus reflects the remaining fingers.
        val excludedIndex =
            if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
        var sumX = 0f
        var sumY = 0f
        var count = 0
        repeat(event.pointerCount) { index ->
            if (index != excludedIndex) {
                sumX += event.getX(index)
                sumY += event.getY(index)
                count++
            }
        }
        return if (count == 0) lastFocusX to lastFocusY else sumX / count to sumY / count
    }

    companion object {
        private const val MAX_ZOOM = 5f

        @JvmStatic
        fun resetZoom(view: ZoomRecyclerView) {
            // Animates back to zoom 1 around the view's center.
            view.animateZoom(1f, view.width / 2f, view.height / 2f)
        }
    }
}
