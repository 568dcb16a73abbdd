// A stand-in for the host's print system, a device that Robolectric lacks: a shadow of
// android.print.PrintManager whose print() plays the printer. It drives the app's
// PrintDocumentAdapter through start, layout, write (into a new temp file) and finish, as the
// system does, and keeps what the adapter wrote for a test to read back.
package stubs

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintJobInfo
import android.print.PrintManager
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PrintManager::class)
class ShadowPrintManager {
    @RealObject
    private lateinit var realManager: PrintManager

    /** The adapter must answer each step before returning, as the app's does. */
    @Implementation
    protected fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes): PrintJob {
        nextError?.let {
            nextError = null
            throw it
        }
        jobName = printJobName
        output = null
        written = false
        // All adapter steps run inside this call on the caller's thread. Android's
        // PrintManager.print returns at once, and the print service calls the adapter later, after
        // the user's print dialog.
        documentAdapter.onStart()
        var laidOut = false
        documentAdapter.onLayout(null, attributes, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                laidOut = true
            }
        }, Bundle())
        if (laidOut) {
            val file = File.createTempFile("printed", ".pdf")
            val destination = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_TRUNCATE)
            documentAdapter.onWrite(arrayOf(PageRange.ALL_PAGES), destination, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                override fun onWriteFinished(pages: Array<out PageRange>) {
                    written = true
                }
            })
            output = file
        }
        documentAdapter.onFinish()
        // A job, as the real one returns: a null here fails the caller under Robolectric.
        return ReflectionHelpers.callConstructor(
            PrintJob::class.java,
            ClassParameter.from(PrintJobInfo::class.java, PrintJobInfo()),
            ClassParameter.from(PrintManager::class.java, realManager),
        )
    }

    companion object {
        @JvmStatic var jobName: String? = null
            private set
        /** The file the adapter wrote into, or null when its layout did not finish. */
        @JvmStatic var output: File? = null
            private set
        /** Whether the adapter reported its write finished. */
        @JvmStatic var written = false
            private set
        /** Set by a test's own call only: the next print() throws it (a printer in error). */
        @JvmStatic var nextError: RuntimeException? = null
    }
}
