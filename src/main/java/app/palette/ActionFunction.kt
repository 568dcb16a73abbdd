/*
 * Wraps three actions behind one (Any) -> Any function, chosen by the integer type given at
 * construction. The metadata and the invoked value are cast to whatever each branch expects, so a
 * mismatch fails with a ClassCastException. Type 0 saves a file on a background thread. Type 1
 * hands the file to the system print service. Any other type turns a scroll fraction into a
 * localized page-status string.
 */
package app.palette

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import androidx.activity.ComponentActivity
import java.io.File

class ActionFunction(
    private val activity: ComponentActivity,
    private val metadata: Any,
    private val type: Int
) : (Any) -> Any {
    override fun invoke(value: Any): Any {
        return when (type) {
            0 -> {
                val title = metadata as String
                val file = value as File
                // The save runs on a new thread, so the caller gets Unit back at once, and no
                // result or error from the save comes back through this function.
                Thread { PrintHelper.save(activity, title, file) }.start()
                Unit
            }
            1 -> {
                val title = metadata as String
                val file = value as File
                try {
                    // Failures are shown to the user rather than thrown.
                    val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                    // The job name is the sanitized title with any .pdf suffix removed, while the
                    // adapter receives the full sanitized name.
                    printManager.print(
                        PrintHelper.safeFileName(title).removeSuffix(".pdf"),
                        PrintHelper.PdfPrintAdapter(file, PrintHelper.safeFileName(title)),
                        PrintAttributes.Builder().build()
                    )
                } catch (e: Exception) {
                    PrintHelper.showError(activity, e)
                }
                Unit
            }
            else -> {
                // With 5 pages and fraction 0.6, 0.6 * 4 + 0.5 = 2.9 truncates to 2, giving label 3.
                // A single page always shows 1.
                val viewer = metadata as DocumentView
                // The fraction is clamped to 0..1 below, so out-of-range values land on the first
                // or last page.
                val fraction = value as Float
                // Maps a scroll fraction (0..1) to a 1-based page label
                LocalizedStrings.getLocalizedString(activity, R.string.pageStatus, 
                    if (viewer.pageCount > 1) (fraction.coerceIn(0f, 1f) * (viewer.pageCount - 1) + 0.5f).toInt().coerceIn(0, viewer.pageCount - 1) + 1 else 1,
                    viewer.pageCount)
            }
        }
    }
}
