/*
 * Robolectric tests of DocumentView through MainActivity. They check page count, file location and
 * page ratios of the bundled 4-page PDF, and the error view for a file that is not a PDF. They
 * check that a reopen replaces the renderer and that close releases it and stops the worker, and
 * that a failed render clears the slot's task. They also cover the indicator and its fade, moving
 * by buttons, menu, fraction and typed number, rejecting out-of-range input, and restoring the
 * last page on a new start.
 */
package app.palette

import android.os.Looper
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.TimeUnit

/** Opening the document, knowing and moving the page, remembering it. */
@RunWith(RobolectricTestRunner::class)
class DocumentViewTest {

    @Test
    fun opensTheBundledDocumentWithItsPageSizes() {
        val activity = startApp()
        val viewer = activity.viewer
        assertEquals(4, viewer.pageCount)
        assertEquals(File(activity.filesDir, "pdfviewer/asset_1012d717_0.pdf"), viewer.documentFile)
        assertEquals(View.GONE, viewer.loadingView.visibility)
        step(activity, "next")
        val landscape = viewer.holders.first { it.pageIndex == 1 }.pageView
        assertNotNull(landscape.base)
        // Page 1 is landscape, so its height is width × 595/842; page 0 is portrait with ratio
        // 842/595.
        assertEquals((viewer.scroller.width * 595.0 / 842).toInt(), landscape.height)
        assertEquals(842.0 / 595, viewer.pageRatios[0])
    }

    @Test
    fun aFileThatIsNotAPdfShowsUnavailable() {
        val app = RuntimeEnvironment.getApplication()
        File(app.filesDir, "pdfviewer").mkdirs()
        // A text file placed where the document is stored makes opening fail, so the error view
        // shows and the controller is disabled.
        File(app.filesDir, "pdfviewer/asset_1012d717_0.pdf").writeText("not a PDF")
        val activity = startApp()
        assertEquals(View.VISIBLE, activity.viewer.errorView.visibility)
        assertEquals("This document cannot be opened", activity.viewer.messageView.text)
        assertEquals(false, activity.controller.enabled)
    }

    @Test
    fun reopeningRendersAgainAndClosingReleases() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        settle(activity)
        val viewer = activity.viewer
        val first = viewer.renderer!!
        // ViewerRunnable 2, the one onSizeChanged posts, must yield a new renderer and close the
        // old one, whose pageCount then throws.
        ViewerRunnable(viewer, 2).run()
        settle(activity)
        val second = viewer.renderer!!
        assertNotSame(first, second)
        assertThrows(IllegalStateException::class.java) { first.pageCount }
        assertNotNull(viewer.holders.first { it.pageIndex == 0 }.pageView.base)
        // Destroying the activity calls close; the worker must finish within 5 s, leaving the
        // second renderer closed too.
        controller.destroy()
        assertTrue(viewer.executor.awaitTermination(5, TimeUnit.SECONDS))
        assertThrows(IllegalStateException::class.java) { second.pageCount }
    }

    @Test
    fun aFailedRenderLeavesTheSlotReadyToRenderAgain() {
        val activity = startApp()
        val holder = activity.viewer.holders.first { it.pageIndex == 0 }
        // Page 99 doesn't exist, so the render fails. The ViewRefresh it posts carries the
        // matching generation and so clears the dummy pendingTask.
        holder.pendingTask = activity.viewer.executor.submit {}
        PageRenderTask(activity.viewer, holder, holder.generation, 99, 320, 400).run()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(holder.pendingTask)
    }

    @Test
    fun theIndicatorShowsThePageWhileScrollingThenFades() {
        val activity = startApp()
        val viewer = activity.viewer
        // Scrolling 700 px puts index 2 at the centre, so the indicator reads "Page 3 of 4". It is
        // still fully shown, and gone after 2 s, past the 1 s fade delay.
        viewer.scroller.scrollBy(0, 700)
        settle(activity)
        assertEquals("Page 3 of 4", viewer.pageIndicator.text)
        assertEquals(1f, viewer.pageIndicator.alpha)
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        assertEquals(0f, viewer.pageIndicator.alpha)
    }

    @Test
    fun pagesAreReachedByButtonsMenuProgressAndNumber() {
        val activity = startApp()
        val viewer = activity.viewer
        // The expected pages are one-based; each step starts from the page the previous one left.
        for ((move, page) in listOf("next" to 2, "next" to 3, "prev" to 2, "menu:4" to 4, "menu:3" to 1, "page:3" to 3)) {
            step(activity, move)
            assertEquals(move, page, viewer.currentPage + 1)
        }
        // A fraction of 0.5 over 4 pages reaches index 2; the label changes at once, and
        // currentPage is checked again after the scroll settles.
        ReaderCallback(viewer, 2)(0.5f)
        assertEquals("3 / 4", viewer.pageLabel!!.text)
        settle(activity)
        assertEquals(2, viewer.currentPage)
    }

    @Test
    fun aTypedPageOutsideTheDocumentKeepsTheDialog() {
        val activity = startApp()
        // 0, an empty entry, 5 and a non-number are all refused for a 4-page document, so the page
        // stays at 0.
        for (typed in listOf("0", "", "5", "x")) {
            step(activity, "page:$typed")
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(typed, dialog.isShowing)
            assertEquals("Enter a page from 1 to 4", find(dialog.window!!.decorView, EditText::class.java)!!.error)
            dialog.dismiss()
        }
        assertEquals(0, activity.viewer.currentPage)
    }

    @Test
    fun theLastPageIsOpenedAgain() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle(controller.get())
        // Going to page 3 saves index 2; a fresh start of the app must open at that index.
        step(controller.get(), "page:3")
        controller.destroy()
        assertEquals(2, startApp().viewer.currentPage)
    }
}
