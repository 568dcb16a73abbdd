/*
 * Hosts the app under Robolectric, both for a manual run and for the other tests. startApp builds
 * MainActivity and settles it. step maps a step string onto clicks on the viewer toolbar, its
 * popup menus, the dialogs and the scroller, and then settles. settle alternates between waiting
 * on the viewer's executor and idling the main looper. find walks a view tree for the first view
 * of a class that passes a test, and state prints the viewer's fields on one line.
 */
package app.palette

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The app's start: MainActivity under Robolectric, its host here. `mvn test -Dtest=StartApp` opens
 * the bundled document, runs the steps given as -Dsteps=a,b,... (next, prev, grid, grid:<page>, tap,
 * zoom, page:<number>, menu:<item>, controller:<item>), prints what is shown after each and saves the
 * screen as target/app.png. Tests drive the app through the same steps.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val activity = startApp()
        println("start: " + state(activity))
        // Blank entries are dropped, so an unset steps property runs no steps and stray commas do
        // no harm.
        for (step in System.getProperty("steps", "").split(',').filter { it.isNotBlank() }) {
            step(activity, step)
            println("$step: " + state(activity))
        }
        val screen = activity.window.decorView
        // createBitmap throws if the decor view still has zero width or height.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, and opening the stream fails if no target
        // folder exists there.
        File("target/app.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/**
 * setup() takes the activity through create, start, resume and visible; settle then drains
 * whatever that queued.
 */
fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle(it) }

/** Lets the worker finish what is queued and the main thread run what it posted, a few rounds over. */
fun settle(activity: MainActivity) {
    // Each round waits for an empty task on the executor, then idles the main looper; repeating
    // six times lets work that hops between the two threads run out.
    repeat(6) {
        // A shut-down executor is skipped because submit would be rejected; get fails the test if
        // the marker task takes over 10 seconds.
        if (!activity.viewer.executor.isShutdown) activity.viewer.executor.submit {}.get(10, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * The part before the colon picks the action; the part after it is the argument, or empty without
 * a colon. Toolbar buttons are addressed by child index, so reordering the toolbar changes what
 * each step clicks.
 */
fun step(activity: MainActivity, step: String) {
    val viewer = activity.viewer
    val bar = viewer.toolbar as ViewGroup
    val argument = step.substringAfter(':', "")
    when (step.substringBefore(':')) {
        "prev" -> bar.getChildAt(0).performClick()
        "next" -> bar.getChildAt(2).performClick()
        "grid" -> {
            bar.getChildAt(3).performClick()
            settle(activity)
            if (argument.isNotEmpty()) {
                val grid = find(ShadowDialog.getLatestDialog().window!!.decorView, RecyclerView::class.java)!!
                // The argument is a 1-based page number, turned into adapter position n - 1; the
                // holder must already be laid out.
                grid.findViewHolderForAdapterPosition(argument.toInt() - 1)!!.itemView.performClick()
            }
        }
        "tap" -> viewer.scroller.onSingleTap!!()
        "zoom" -> {
            // Zoom toggles: a zoomed view goes back to 1, otherwise to 2.5, centred on the
            // scroller.
            val target = if (viewer.scroller.isZoomed) 1f else 2.5f
            viewer.scroller.animateZoom(target, viewer.scroller.width / 2f, viewer.scroller.height / 2f)
            // Advances the main looper's clock by 300 ms so the zoom animation can run its frames.
            shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS)
        }
        "page" -> {
            viewer.pageLabel!!.performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            find(dialog.window!!.decorView, EditText::class.java)!!.setText(argument)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        "menu" -> {
            bar.getChildAt(4).performClick()
            // performIdentifierAction takes an item id, so the number after "menu:" is an id, not
            // a position in the menu.
            ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(argument.toInt(), 0)
        }
        "controller" -> {
            ((activity.controller.getChildAt(1) as ViewGroup).getChildAt(3)).performClick()
            // The button opening this popup is the fourth child of the controller's second child;
            // the number is again an item id.
            ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(argument.toInt(), 0)
        }
    }
    // Every step ends settled, so callers read the result directly.
    settle(activity)
}

fun <T : View> find(root: View, type: Class<T>, test: (T) -> Boolean = { true }): T? {
    // Pre-order and depth-first: the root is tried before its children, and the first match wins.
    if (type.isInstance(root) && test(type.cast(root))) return type.cast(root)
    if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), type, test)?.let { return it }
    return null
}

fun state(activity: MainActivity): String {
    val viewer = activity.viewer
    // currentPage is shown 1-based; the selected pages are sorted so the printout does not depend
    // on set order.
    return "pages ${viewer.pageCount}, current ${viewer.currentPage + 1}, label ${viewer.pageLabel?.text}, " +
        "zoom ${viewer.scroller.zoom}, night ${viewer.nightMode}, toolbar ${if (viewer.chromeVisible) "shown" else "hidden"}, " +
        "selected ${viewer.selectedPages.sorted()}, toast ${ShadowToast.getTextOfLatestToast()}"
}
