package app.palette

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.LruCache
import java.io.File
import java.util.concurrent.Executors

internal class PdfSource(val file: File) {

    val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs renders one at a time, since a PdfRenderer can have only one page open
     * at once.
     */
    val executor = Executors.newSingleThreadExecutor()
    var descriptor: ParcelFileDescriptor? = null
    var renderer: PdfRenderer? = null
    /**
     * Read by the worker thread and written on the main thread.
     */
    @Volatile var closed = false
    val bitmaps = BitmapCache(16 * 1024 * 1024)

    /**
     * Capacity is counted in bytes of bitmap memory (16 MiB here), not in number of entries.
     */
    class BitmapCache(maxBytes: Int) : LruCache<Int, Bitmap>(maxBytes) {
        override fun sizeOf(key: Int, value: Bitmap): Int = value.allocationByteCount
    }
}
