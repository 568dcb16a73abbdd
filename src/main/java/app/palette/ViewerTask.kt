/*
 * Packages one viewer operation as a function value chosen by `kind`, and returns that operation's
 * result. Kind 6 yields a cached file copy of the bundled PDF, and it reads the bytes through a
 * kind 2 task. Kind 7 toggles the toolbar with animations. The remaining kinds forward to single
 * viewer methods for layout, opening, paging, page selection and hiding chrome.
 */
package app.palette

import android.view.View
import java.io.File

class ViewerTask(private val viewer: DocumentView, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? =
        when (kind) {
            // Layout runs before opening, and the value returned by `openRenderer` becomes the
            // task's result.
            0 -> {
                        viewer.layoutPages()
                        viewer.openRenderer()
                    }
            1 -> {
                        viewer.openRenderer()
                    }
            // Returns an open asset stream. Closing it is left to whoever consumes it.
            2 -> viewer.context.assets.open("www/document.pdf")
            3 -> {
                        viewer.turnPage(-1)
                    }
            4 -> {
                        viewer.turnPage(1)
                    }
            5 -> {
                        viewer.showPageSelector()
                    }
            6 -> {
                        val folder = File(viewer.context.filesDir, "pdfviewer").apply { mkdirs() }
                        val signature = 269670167.toString(16)
                        // The update time is part of the file name, so an app update produces a
                        // new name. If the lookup fails, 0 is used.
                        val update = try {
                            @Suppress("deprecation")
                            viewer.context.packageManager.getPackageInfo(viewer.context.packageName, 0).lastUpdateTime
                        } catch (e: Exception) {
                            0L
                        }
                        val file = File(folder, "asset_${signature}_$update.pdf")
                        // An existing non-empty copy is reused as is.
                        if (!file.isFile || file.length() <= 0L) {
                            // drop stale copies
                            folder.listFiles()
                                ?.filter { it.name.startsWith("asset_") }
                                ?.forEach(File::delete)
                            // Writing to a `.part` file and renaming it means the final name never
                            // holds a partial copy. Older `.part` leftovers also start with
                            // `asset_` and are removed above.
                            val temp = File(folder, "${file.name}.part")
                            viewer.writeStream(ViewerTask(viewer, 2), temp)
                            // If the rename fails, an IllegalStateException is thrown.
                            check(temp.renameTo(file)) { "Cannot store PDF" }
                        }
                        file
                    }
            7 -> {
                        val bar = viewer.toolbar
                        // With no toolbar or no pages, the chrome is only revealed, never toggled.
                        if (bar == null || viewer.pageCount == 0) {
                            viewer.revealChrome()
                        } else {
                            viewer.chromeVisible = !viewer.chromeVisible
                            // The running animation is cancelled so the new one starts from the
                            // toolbar's current position and alpha.
                            bar.animate().cancel()
                            if (viewer.chromeVisible) {
                                bar.visibility = View.VISIBLE
                                bar.animate().translationY(0f).alpha(1f).setDuration(180).start()
                                // Showing the toolbar cancels any pending `hideRunnable` post and
                                // fades the page indicator.
                                viewer.handler.removeCallbacks(viewer.hideRunnable)
                                viewer.pageIndicator.animate().alpha(0f).setDuration(150).start()
                            } else {
                                // The toolbar slides down by its own height, and INVISIBLE keeps
                                // its layout space once it is hidden.
                                bar.animate().translationY(bar.height.toFloat()).alpha(0f).setDuration(180)
                                    .withEndAction { bar.visibility = View.INVISIBLE }
                                    .start()
                            }
                        }
                        viewer.onChromeToggled?.invoke()
                        // `Unit` is the result for this kind.
                        Unit
                    }
            else -> {
                        viewer.hideChrome()
                    }
        }
}
