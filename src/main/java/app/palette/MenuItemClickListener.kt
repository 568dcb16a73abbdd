/*
 * Handles popup-menu picks for two hosts, chosen by type. With type 0 the view is treated as a
 * DocumentView; with any other value it is a ScrollController, and its scrollView receives the
 * commands. Each item id maps to one action, unknown ids do nothing, and every path returns true,
 * so the menu counts the click as consumed. Share, save and print pass the current document file
 * to the matching optional callback, and are skipped when no file is loaded.
 */
package app.palette

import android.app.AlertDialog
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.Toast

class MenuItemClickListener(
    private val view: FrameLayout,
    private val type: Int
) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (type) {
            0 -> {
                val documentView = view as DocumentView
                when (item.itemId) {
                    1 -> documentView.selectAll()
                    2 -> {
                        // Page indexes are 0-based; they are sorted so the dialog lists them in
                        // ascending order.
                        val pages = documentView.selectedPages.sorted()
                        // An empty selection shows a toast instead of an empty dialog.
                        if (pages.isEmpty()) {
                            Toast.makeText(
                                documentView.context,
                                LocalizedStrings.getLocalizedString(
                                    documentView.context,
                                    R.string.selectionEmpty
                                ),
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            // The dialog theme follows the view's darkTheme flag.
                            val builder = AlertDialog.Builder(
                                documentView.context,
                                if (documentView.darkTheme) {
                                    android.R.style.Theme_Material_Dialog_Alert
                                } else {
                                    android.R.style.Theme_Material_Light_Dialog_Alert
                                }
                            )
                            builder.setTitle(LocalizedStrings.getLocalizedString(documentView.context, R.string.choosePage))
                            // The same sorted list is handed to PageSelectListener, so item
                            // positions line up with entries of pages; labels add 1, so page index
                            // 0 shows as 1.
                            builder.setItems(Array(pages.size) {
                                LocalizedStrings.getLocalizedString(documentView.context, R.string.jumpPage, pages[it] + 1)
                            }, PageSelectListener(documentView, pages))
                            builder.setNegativeButton(LocalizedStrings.getLocalizedString(documentView.context, R.string.cancel), null)
                            builder.show()
                        }
                    }
                    // Index 0 is the first page and pageCount - 1 the last.
                    3 -> documentView.goToPage(0)
                    4 -> documentView.goToPage(documentView.pageCount - 1)
                    5 -> documentView.setNight(!documentView.nightMode)
                    // Animates zoom back to 1 around the scroller's center.
                    6 -> ZoomRecyclerView.resetZoom(documentView.scroller)
                    // The elvis return exits onMenuItemClick entirely when documentFile is null,
                    // so the callback is not called and the click still counts as handled.
                    7 -> documentView.onShare?.invoke(documentView.documentFile ?: return true)
                    8 -> documentView.onSave?.invoke(documentView.documentFile ?: return true)
                    9 -> documentView.onPrint?.invoke(documentView.documentFile ?: return true)
                }
                return true
            }
            else -> {
                val controller = view as ScrollController
                val scrollView = controller.scrollView
                when (item.itemId) {
                    1 -> scrollView.selectAll()
                    2 -> {
                        // Night mode is toggled on the scroll view, then the controller refreshes
                        // its theme and label to match the new state.
                        scrollView.setNight(!scrollView.nightMode)
                        controller.refreshTheme()
                        controller.refreshLabel()
                    }
                    3 -> scrollView.showOptions()
                    4 -> scrollView.onShare?.invoke(scrollView.documentFile ?: return true)
                    5 -> scrollView.onSave?.invoke(scrollView.documentFile ?: return true)
                    6 -> scrollView.onPrint?.invoke(scrollView.documentFile ?: return true)
                }
                return true
            }
        }
    }
}
