// A stand-in for the host's PDF engine, which Robolectric lacks: shadows of
// android.graphics.pdf.PdfRenderer and PdfRenderer.Page. The renderer reads the page count and page
// sizes from the file's own page tree (plain, uncompressed PDFs); a page renders as a white sheet
// with a dark border and one dark mark near its top-left corner.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.math.abs
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer

    internal var pageSizes: List<IntArray> = emptyList()
    internal var currentPage: PdfRenderer.Page? = null
    private var closed = false

    /** Reads the file through the caller's descriptor, which stays open and unmoved. */
    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        val channel = FileInputStream(input.fileDescriptor).channel
        val buffer = ByteBuffer.allocate(channel.size().toInt())
        while (buffer.hasRemaining() && channel.read(buffer, buffer.position().toLong()) > 0) continue
        val text = String(buffer.array(), Charsets.ISO_8859_1)
        if (text.startsWith("%PDF-")) pageSizes = pageSizes(text)
        if (pageSizes.isEmpty()) throw IOException("file not in PDF format or corrupted")
    }

    @Implementation
    protected fun getPageCount(): Int {
        checkOpen()
        return pageSizes.size
    }

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        checkOpen()
        check(currentPage == null) { "Current page not closed" }
        require(index in pageSizes.indices) { "Invalid page index" }
        // Page's only constructor is private; ShadowPdfRendererPage.__constructor__ runs instead.
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        ).also { currentPage = it }
    }

    @Implementation
    protected fun close() {
        checkOpen()
        // This close() does not check for an open page, while Android's PdfRenderer.close() throws
        // IllegalStateException when the current page is still open.
        closed = true
    }

    internal fun checkOpen() = check(!closed) { "Document already closed" }

    /** Width and height of each page, in points, following /Root -> /Pages -> /Kids. */
    private fun pageSizes(text: String): List<IntArray> {
        val bodies = Regex("""(\d+)\s+\d+\s+obj\b(.*?)endobj""", RegexOption.DOT_MATCHES_ALL).findAll(text)
            .associate { it.groupValues[1].toInt() to it.groupValues[2] }
        fun ref(body: String, key: String) = Regex("""/$key\s+(\d+)\s+\d+\s+R""").find(body)?.groupValues?.get(1)?.toInt()
        val sizes = ArrayList<IntArray>()
        fun collect(number: Int, inherited: List<Double>?, depth: Int) {
            val body = bodies[number] ?: return
            val box = Regex("""/MediaBox\s*\[([^\]]*)]""").find(body)?.groupValues?.get(1)
                ?.trim()?.split(Regex("\\s+"))?.mapNotNull { it.toDoubleOrNull() }?.takeIf { it.size == 4 } ?: inherited
            val kids = Regex("""/Kids\s*\[([^\]]*)]""").find(body)?.groupValues?.get(1)
            if (kids != null && depth < 32) {
                Regex("""(\d+)\s+\d+\s+R""").findAll(kids).forEach { collect(it.groupValues[1].toInt(), box, depth + 1) }
            } else if (Regex("""/Type\s*/Page\b""").containsMatchIn(body) && box != null) {
                sizes.add(intArrayOf(abs(box[2] - box[0]).toInt(), abs(box[3] - box[1]).toInt()))
            }
        }
        val pages = Regex("""/Root\s+(\d+)\s+\d+\s+R""").find(text)?.let { bodies[it.groupValues[1].toInt()] }?.let { ref(it, "Pages") }
        if (pages != null) collect(pages, null, 0)
        return sizes
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var renderer: ShadowPdfRenderer
    private var index = -1
    private var closed = false

    @Implementation
    protected fun __constructor__(document: PdfRenderer, index: Int) {
        renderer = Shadow.extract(document)
        this.index = index
    }

    @Implementation
    protected fun getIndex(): Int = index

    @Implementation
    protected fun getWidth(): Int = renderer.pageSizes[index][0]

    @Implementation
    protected fun getHeight(): Int = renderer.pageSizes[index][1]

    /** Paints the page plainly; without a transform the page is stretched over the clip, as the real one does. */
    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        // renderMode is ignored and the same plain sheet is always drawn. Android's Page.render
        // draws the page's real content and throws IllegalArgumentException for a mode other than
        // display or print, for a destClip outside the bitmap and for a non-affine transform; none
        // of these is checked here.
        renderer.checkOpen()
        check(!closed) { "Already closed" }
        require(destination.config == Bitmap.Config.ARGB_8888) { "Unsupported pixel format" }
        val clip = destClip ?: Rect(0, 0, destination.width, destination.height)
        val width = getWidth().toFloat()
        val height = getHeight().toFloat()
        val canvas = Canvas(destination)
        canvas.clipRect(clip)
        canvas.concat(transform ?: Matrix().apply {
            setScale(clip.width() / width, clip.height() / height)
            postTranslate(clip.left.toFloat(), clip.top.toFloat())
        })
        val border = maxOf(width, height) / 100f
        val paint = Paint().apply { color = Color.DKGRAY }
        canvas.drawRect(0f, 0f, width, height, paint)
        canvas.drawRect(border, border, width - border, height - border, Paint().apply { color = Color.WHITE })
        canvas.drawRect(width * 0.1f, height * 0.1f, width * 0.4f, height * 0.2f, paint)
    }

    @Implementation
    protected fun close() {
        check(!closed) { "Already closed" }
        closed = true
        renderer.currentPage = null
    }
}
