/*
 * Saves a copy of the PDF to Downloads and prints it. save runs off the main thread and moves to
 * the UI thread only to show a toast; any failure ends in showError's toast. PdfPrintAdapter
 * declares the output a document during layout, then copies the file's bytes in chunks to the
 * print system's destination, checking for cancellation before each chunk.
 */
package app.palette

import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.widget.Toast
import androidx.activity.ComponentActivity
import java.io.File
import java.io.FileOutputStream

/**
 * Save and print of the document for ActionFunction types 0 and 1.
 */
object PrintHelper {

    /** Copies [file] into Downloads as [title] and tells the user; called off the main thread. */
    fun save(activity: ComponentActivity, title: String, file: File) {
        try {
            // Any failure here, in creating the folder or in copying, is caught below and reported
            // as a toast.
            val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
            val copy = File(folder, safeFileName(title))
            // overwrite = true replaces an earlier copy with the same name.
            file.copyTo(copy, overwrite = true)
            activity.runOnUiThread {
                Toast.makeText(activity, LocalizedStrings.getLocalizedString(activity, R.string.saved_to, copy.path), Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            showError(activity, e)
        }
    }

    /** A file name for [title] that ends in .pdf and holds no character a file name can't. */
    fun safeFileName(title: String): String {
        // Forbidden characters and control characters become "_". For example, "a/b:c" becomes
        // "a_b_c.pdf", a blank title becomes "document.pdf", and "Report.PDF" is kept as it is.
        val name = title.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]"), "_").trim().ifEmpty { "document" }
        return if (name.endsWith(".pdf", ignoreCase = true)) name else "$name.pdf"
    }

    fun showError(activity: ComponentActivity, error: Throwable) {
        activity.runOnUiThread {
            // When the error has no message, its toString is shown instead.
            val message = LocalizedStrings.getLocalizedString(activity, R.string.action_failed, error.message ?: error.toString())
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }
    }

    /** Hands the printer the PDF's own bytes. */
    class PdfPrintAdapter(private val file: File, private val name: String) : PrintDocumentAdapter() {
        override fun onLayout(
            oldAttributes: PrintAttributes?,
            newAttributes: PrintAttributes,
            cancellationSignal: CancellationSignal,
            callback: LayoutResultCallback,
            extras: Bundle?
        ) {
            if (cancellationSignal.isCanceled) {
                callback.onLayoutCancelled()
                return
            }
            // No page count is set, so it stays unknown.
            val info = PrintDocumentInfo.Builder(name).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build()
            // Layout counts as changed whenever the attributes differ, including the first call,
            // when oldAttributes is null.
            callback.onLayoutFinished(info, oldAttributes != newAttributes)
        }

        override fun onWrite(
            pages: Array<out PageRange>,
            destination: ParcelFileDescriptor,
            cancellationSignal: CancellationSignal,
            callback: WriteResultCallback
        ) {
            try {
                file.inputStream().use { input ->
                    FileOutputStream(destination.fileDescriptor).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        // Cancellation is checked before each 64 KB chunk: a 200 KB file takes
                        // four reads (64, 64, 64, 8) and then -1.
                        while (true) {
                            if (cancellationSignal.isCanceled) {
                                callback.onWriteCancelled()
                                // Returning inside the use blocks still closes both streams.
                                return
                            }
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                        }
                    }
                }
                // The whole file is always written, whatever pages were asked for, so ALL_PAGES is
                // reported.
                callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            } catch (e: Exception) {
                callback.onWriteFailed(e.message)
            }
        }
    }
}
