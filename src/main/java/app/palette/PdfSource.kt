/*
 * Owns an open PdfRenderer and its descriptor, a main-thread handler, a single-thread executor and
 * a byte-sized thumbnail cache. The executor runs submitted work one task at a time, as
 * PdfRenderer allows only one open page.
 */
package app.palette

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import android.util.LruCache
import java.io.File
import java.util.concurrent.Executors

class PdfSource(var file: File?) {

    val handler = Handler(Looper.getMainLooper())
    val executor = Executors.newSingleThreadExecutor()
    var descriptor: ParcelFileDescriptor? = null
    var renderer: PdfRenderer? = null
    @Volatile var closed = false
    val bitmaps = BitmapCache(16 * 1024 * 1024)

    /**
     * Runs on [executor]: renders page [index] as a thumbnail, keeps it in [bitmaps] and hands it
     * to [callback] on the main thread.
     */
    fun decode(index: Int, callback: (Bitmap) -> Unit) {
        // A null renderer, a closed source or a render exception returns without calling the
        // callback.
        val thumbnail = try {
            val renderer = renderer ?: return
            if (closed) return
            renderer.openPage(index).use { page ->
                val height = (THUMBNAIL_WIDTH * page.height / maxOf(1, page.width)).coerceIn(1, 4 * THUMBNAIL_WIDTH)
                Bitmap.createBitmap(THUMBNAIL_WIDTH, height, Bitmap.Config.ARGB_8888).also {
                    it.eraseColor(Color.WHITE)
                    page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                }
            }
        } catch (e: Exception) {
            Log.w("PdfDocumentView", "Cannot render thumbnail $index", e)
            return
        }
        bitmaps.put(index, thumbnail)
        handler.post { callback(thumbnail) }
    }

    class BitmapCache(maxBytes: Int) : LruCache<Int, Bitmap>(maxBytes) {
        /**
         * Entries are weighed in bytes: a 240×310 ARGB thumbnail is 297,600 bytes, so about 56 fit
         * in 16 MiB.
         */
        override fun sizeOf(key: Int, value: Bitmap): Int = value.allocationByteCount
    }

    companion object {
        private const val THUMBNAIL_WIDTH = 240
    }
}
