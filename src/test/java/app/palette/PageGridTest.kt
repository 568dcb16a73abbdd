/*
 * Opens the page grid dialog, a PaletteDialog around a RecyclerView of SwatchHolder rows, through
 * the shared step helpers. The first test checks its thumbnails, the bold label of the current
 * page, the check marks of selected pages, and the Selected toggle, which hides the grid when
 * nothing is selected. The second test checks the plain list of selected pages and the page-label
 * dialog. Views are found by walking a dialog's decor view with find, matching class and text
 * prefix, so wording changes in labels break these lookups.
 */
package app.palette

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The page grid and the selected pages. */
@RunWith(RobolectricTestRunner::class)
class PageGridTest {

    /**
     * findViewHolderForAdapterPosition gives null for items that are not laid out, and the cast
     * then throws, so all pages must fit in the grid at once.
     */
    private fun swatches(dialog: PaletteDialog): List<PaletteDialog.SwatchHolder> {
        val grid = find(dialog.window!!.decorView, RecyclerView::class.java)!!
        return (0 until grid.adapter!!.itemCount).map { grid.findViewHolderForAdapterPosition(it) as PaletteDialog.SwatchHolder }
    }

    private fun textView(dialog: Dialog, prefix: String): TextView =
        find(dialog.window!!.decorView, TextView::class.java) { it.text.startsWith(prefix) }!!

    @Test
    fun theGridShowsEveryPageMarksTheCurrentAndGoesToTheTappedOne() {
        val activity = startApp()
        step(activity, "next")
        step(activity, "grid")
        val dialog = ShadowDialog.getLatestDialog() as PaletteDialog
        val swatches = swatches(dialog)
        assertEquals(4, swatches.size)
        for (swatch in swatches) assertNotNull(swatch.image.drawable as? BitmapDrawable)
        // After one next step the current page is index 1, the only label expected in bold.
        assertEquals(Typeface.DEFAULT_BOLD, swatches[1].label.typeface)
        assertTrue(swatches.none { it.check.visibility == View.VISIBLE })
        textView(dialog, "Selected").performClick()
        // With no pages selected, switching to Selected must leave the grid invisible.
        assertEquals(View.INVISIBLE, find(dialog.window!!.decorView, RecyclerView::class.java)!!.visibility)
        dialog.dismiss()

        // menu:1 is expected to select all four pages, menu:5 to turn night mode on (see the final
        // assertion's message), and grid:3 taps the third swatch, index 2.
        step(activity, "menu:1")
        step(activity, "menu:5")
        step(activity, "grid:3")
        assertEquals(2, activity.viewer.currentPage)
        step(activity, "grid")
        val selected = ShadowDialog.getLatestDialog() as PaletteDialog
        textView(selected, "Selected (4)").performClick()
        // Runs queued work and posted updates so the swatches reflect the switch before they are
        // read.
        settle(activity)
        val ticked = swatches(selected)
        assertTrue(ticked.all { it.check.visibility == View.VISIBLE })
        assertNotNull("night mode inverts thumbnails", ticked[0].image.colorFilter)
    }

    @Test
    fun selectedPagesAreListedOrToldEmpty() {
        val activity = startApp()
        step(activity, "menu:2")
        // With nothing selected, menu:2 shows this toast instead of a list dialog.
        assertEquals("No pages are selected", ShadowToast.getTextOfLatestToast())
        step(activity, "menu:1")
        step(activity, "menu:2")
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals(4, list.adapter.count)
        assertEquals("Page 4", list.adapter.getItem(3))
        // Clicking row 3 must go to page index 3 and close the list.
        list.performItemClick(null, 3, 3)
        assertEquals(3, activity.viewer.currentPage)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Tapping the page label opens a dialog whose row starting with "Page 2" leads to index 1.
        activity.viewer.pageLabel!!.performClick()
        textView(ShadowDialog.getLatestDialog() as AlertDialog, "Page 2").performClick()
        assertEquals(1, activity.viewer.currentPage)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
