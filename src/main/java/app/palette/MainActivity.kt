/*
 * Builds the reader options, creates the DocumentView, wraps it in a ScrollController that becomes
 * the content view, and wires the viewer's callbacks to sharing, saving, printing and the
 * controller. onDestroy closes the viewer.
 */
package app.palette

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider

class MainActivity : ComponentActivity() {
    lateinit var viewer: DocumentView
    lateinit var controller: ScrollController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null scrollMode means continuous scrolling. rememberPage with the title "document"
        // saves and restores the last page.
        val options = PdfReaderOptions(
            scrollMode = null, nightMode = "off", colorMode = "light", rememberPage = true, showToolbar = true,
            showPageIndicator = true, fastScroll = true, zoomEnabled = true, bookmarks = true, allowExport = true,
            startPage = 0, accentColor = 0xFF1A73E8.toInt(), title = "document",
        )
        viewer = DocumentView(this, options)
        controller = ScrollController(this, viewer)
        viewer.pageStatus = ActionFunction(this, viewer, 2)
        viewer.onSave = ActionFunction(this, options.title, 0)
        viewer.onPrint = ActionFunction(this, options.title, 1)
        // Shares the file through a content URI; the read-grant flag lets the receiving app open
        // it.
        viewer.onShare = { file ->
            val uri = FileProvider.getUriForFile(this, "app.palette.files", file)
            val send = Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(send, options.title))
        }
        viewer.exporter = PrintHelper
        // A bookmark adds the current page to selectedPages.
        viewer.onAddBookmark = { viewer.selectedPages.add(viewer.currentPage) }
        viewer.onShowBookmarks = viewer::showPageSelector
        viewer.onReady = controller::refresh
        // A failure to open disables the controller, as aFileThatIsNotAPdfShowsUnavailable checks.
        viewer.onError = { controller.isEnabled = false }
        setContentView(controller)
    }

    override fun onDestroy() {
        // The viewer is closed before super.onDestroy.
        viewer.close()
        super.onDestroy()
    }
}
