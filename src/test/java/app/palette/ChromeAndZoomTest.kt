/*
 * Robolectric tests that drive MainActivity through startApp, step and settle. They cover
 * double-tap zoom and its detail tile, the toolbar shown by a tap and hidden by a timer, and the
 * menu's items and night mode.
 */
package app.palette

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/** Zoom with its detail tiles, the toolbar and its menu, night mode. */
@RunWith(RobolectricTestRunner::class)
class ChromeAndZoomTest {

    /**
     * Two down-up pairs 40 ms long and 80 ms apart at the same point form a double tap. Idling 400
     * ms lets the delayed gesture handling run.
     */
    private fun doubleTap(activity: MainActivity, x: Float, y: Float) {
        val start = SystemClock.uptimeMillis()
        for ((offset, action) in listOf(0L to MotionEvent.ACTION_DOWN, 40L to MotionEvent.ACTION_UP, 120L to MotionEvent.ACTION_DOWN, 160L to MotionEvent.ACTION_UP)) {
            activity.viewer.scroller.dispatchTouchEvent(MotionEvent.obtain(start, start + offset, action, x, y, 0))
        }
        shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS)
        settle(activity)
    }

    @Test
    fun aDoubleTapZoomsAboutTheTapAndRendersASharpTile() {
        val activity = startApp()
        val scroller = activity.viewer.scroller
        doubleTap(activity, 100f, 120f)
        assertEquals(2.5f, scroller.zoom)
        // The zoom stays anchored at the tap: the pan is 100 - 100 × 2.5 = -150, so x = 100 stays
        // under the finger.
        assertEquals(100f - 100f * 2.5f, scroller.panX)
        val page = activity.viewer.holders.first { it.pageIndex == 0 }.pageView
        val tile = page.detail!!
        assertEquals(2.5f, page.detailZoom)
        val visible = scroller.visibleRect()
        // The tile spans the visible width, and its bitmap is the tile box scaled by the zoom.
        assertEquals(visible.right - visible.left, page.detailBox.width(), 0.01f)
        assertEquals((page.detailBox.width() * 2.5f).roundToInt(), tile.width)
        assertEquals((page.detailBox.height() * 2.5f).roundToInt(), tile.height)

        // A second double tap returns to zoom 1 and drops the tile. After a third, menu:6 leaves
        // the zoom at 1.
        doubleTap(activity, 100f, 120f)
        assertEquals(1f, scroller.zoom)
        assertNull(page.detail)
        doubleTap(activity, 100f, 120f)
        step(activity, "menu:6")
        shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS)
        assertEquals(1f, scroller.zoom)
    }

    @Test
    fun aTapTogglesTheToolbarWhichAlsoHidesItself() {
        val activity = startApp()
        val bar = activity.viewer.toolbar!!
        // 4 s is past the 3 s hide delay.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS)
        assertFalse(activity.viewer.chromeVisible)
        assertEquals(View.INVISIBLE, bar.visibility)
        step(activity, "tap")
        assertTrue(activity.viewer.chromeVisible)
        assertEquals(View.VISIBLE, bar.visibility)
        step(activity, "tap")
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals(View.INVISIBLE, bar.visibility)
    }

    @Test
    fun theMenuListsItsItemsAndTogglesNightMode() {
        val activity = startApp()
        step(activity, "menu:5")
        assertTrue(activity.viewer.holders.all { it.pageView.night })
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        // The viewer's menu lists ids 1 to 9 in order.
        assertEquals((1..9).toList(), (0 until menu.size()).map { menu.getItem(it).itemId })
        step(activity, "menu:0")
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().menu.findItem(5).isChecked)
        step(activity, "menu:5")
        assertFalse(activity.viewer.holders.any { it.pageView.night })
    }
}
