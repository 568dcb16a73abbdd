/*
 * Turns the position of the tapped row into a page from the list and scrolls the viewer there.
 * which must be a valid index into pages.
 */
package app.palette

import android.content.DialogInterface

/**
 * Rows of the selected-pages dialog: row `which` stands for `pages[which]`.
 */
internal class PageSelectListener(
    private val viewer: DocumentView,
    private val pages: List<Int>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        viewer.goToPage(pages[which])
    }
}
