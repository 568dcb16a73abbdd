/*
 * Validates a typed page number when invoked, then either shows an error on the input or jumps to
 * that page and closes the dialog.
 */
package app.palette

import android.app.AlertDialog
import android.widget.EditText

internal class GoToPageAction(
    private val input: EditText,
    private val viewer: DocumentView,
    private val dialog: AlertDialog
) : () -> Any? {

    override fun invoke(): Any? {
        val max = viewer.pageCount
        // Input is 1-based and stored 0-based: "5" with 10 pages gives 4, while "0", "11" or
        // non-numbers give null.
        val page = input.text.toString().trim().toIntOrNull()?.takeIf { it in 1..max }?.minus(1)
        if (page == null) {
            input.error = LocalizedStrings.getLocalizedString(viewer.context, R.string.invalid_page, viewer.pageCount)
        } else {
            viewer.goToPage(page)
            dialog.dismiss()
        }
        return Unit
    }
}
