/*
 * Shows a PDF as a vertical list of page views that can be zoomed, with a toolbar, a page
 * indicator and an error view stacked over the list. Work moves from the worker to the main thread
 * in a fixed order. First the worker stores the PDF as a file. Then openRenderer opens it on the
 * worker, measures every page's height-to-width ratio and posts the count and ratios back.
 * layoutPages then rebinds the adapter, and each bind submits a PageRenderTask stamped with the
 * holder's generation, so a later bind or reset can tell a stale render apart. The file, renderer,
 * executor, handler, bitmap cache and closed flag all live in the PdfSource shared with the tasks,
 * and close must be the last call.
 */
package app.palette

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.InputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Shows the PDF bundled at assets/www/document.pdf as a list of pages. The document's file,
 * renderer, worker and thumbnails live in [source].
 */
class DocumentView internal constructor(
    activity: ComponentActivity,
    internal val options: PdfReaderOptions
) : FrameLayout(activity) {
    /**
     * The shared state that worker tasks and this view both read and replace; the getters below
     * always go through it, so a renderer swapped by openRenderer is seen at once.
     */
    internal val source = PdfSource(null)
    val documentFile: File? get() = source.file
    /** The file being written by [writeStream]; teardown deletes it. */
    var tempFile: File? = null
    val renderer: PdfRenderer? get() = source.renderer
    val descriptor: ParcelFileDescriptor? get() = source.descriptor
    val executor: ExecutorService get() = source.executor
    val closed: Boolean get() = source.closed
    /**
     * Set only by close; after that layoutPages and onAttachedToWindow do nothing.
     */
    var destroyed = false
    /**
     * Zero until openRenderer's posted block runs; goToPage, layoutPages, showPageSelector and the
     * chrome toggles all do nothing while it is zero.
     */
    var pageCount = 0
    /**
     * Height-to-width ratio used for a page not yet measured: at a width of 1000 px the
     * placeholder is about 1414 px tall.
     */
    val defaultRatio = sqrt(2.0)
    /**
     * Page index to height divided by width, filled by openRenderer; a 595 by 842 portrait page
     * gives 842/595, about 1.415.
     */
    val pageRatios = HashMap<Int, Double>()
    /** In page mode each page fills the view, otherwise pages are as wide as the view. */
    val fitWidth = options.scrollMode == "page"
    /**
     * Every holder the adapter has created, in creation order; entries are never removed, so loops
     * over it reach recycled holders too.
     */
    val holders = ArrayList<PageHolder>()
    val scroller = ZoomRecyclerView(activity)
    val layoutManager = LinearLayoutManager(activity)
    /**
     * Starts from the saved page or options.startPage, and changes only through setCurrentPage.
     */
    var currentPage = 0
        private set
    /**
     * Zero-based page indices; a set, so adding a page twice keeps one entry.
     */
    val selectedPages = HashSet<Int>()
    val darkTheme = options.colorMode == "dark"
    var nightMode = options.nightMode == "on"
        private set

    val loadingView: View = ProgressBar(activity)
    val messageView = TextView(activity)
    val errorView = FrameLayout(activity)
    val pageIndicator = TextView(activity)
    var toolbar: View? = null
    var pageLabel: TextView? = null
    var chromeVisible = true
    /**
     * Posted 3 s after each revealChrome; it is one instance so removeCallbacks can cancel the
     * earlier post.
     */
    val hideRunnable = Runnable { ViewerTask(this, 8)() }
    private var menuButton: ImageButton? = null
    /**
     * Posted by refreshPages only while zoomed, and cancelled whenever the zoom or pan changes.
     */
    private val tilePass = ViewerRunnable(this, 5)
    private val fadeIndicator = ViewerRunnable(this, 4)
    /**
     * The title is passed only when rememberPage is on; every use of prefs goes through ?., and
     * when prefs is null options.startPage is used.
     */
    private val prefs = DocumentPrefs(activity, if (options.rememberPage) options.title else null).prefs

    var onReady: (() -> Unit)? = null
    var onError: (() -> Unit)? = null
    var onChromeToggled: (() -> Unit)? = null
    /** Formats the page indicator's text from a 0..1 scroll fraction. */
    var pageStatus: ((Any) -> Any)? = null
    /** Told the current page whenever it changes. */
    val pageListeners = ArrayList<(Any?) -> Any?>()
    var onShare: ((File) -> Any)? = null
    var onSave: ((File) -> Any)? = null
    var onPrint: ((File) -> Any)? = null
    var exporter: Any? = null
    var onAddBookmark: (() -> Unit)? = null
    var onShowBookmarks: (() -> Unit)? = null

    private val adapter = PageAdapter()

    /**
     * Children are added in stacking order: the list first, then the spinner, error view,
     * indicator, fast-scroll strip and toolbar. Loading starts last, on the worker.
     */
    init {
        setBackgroundColor(if (darkTheme) 0xFF303134.toInt() else 0xFFE0E0E0.toInt())
        currentPage = prefs?.getInt("page", options.startPage) ?: options.startPage
        scroller.layoutManager = layoutManager
        scroller.adapter = adapter
        scroller.zoomEnabled = options.zoomEnabled
        // Continuous scrolling is used unless scrollMode is "page".
        scroller.continuous = !fitWidth
        scroller.onSingleTap = { ViewerTask(this, 7)() }
        // A change of zoom or pan drops any queued tile pass; the settled callback queues a new
        // one through refreshPages.
        scroller.onTransformChanged = { handler.removeCallbacks(tilePass) }
        scroller.onTransformSettled = ::refreshPages
        scroller.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The page under the centre of the viewport counts as the current page, even when
                // the page above it still fills most of the screen.
                val center = scroller.findChildViewUnder(scroller.width / 2f, scroller.height / 2f)
                val page = if (center == null) RecyclerView.NO_POSITION else scroller.getChildAdapterPosition(center)
                if (page != RecyclerView.NO_POSITION) setCurrentPage(page)
                val status = pageStatus
                // Only real movement shows the indicator, because RecyclerView also calls
                // onScrolled with 0, 0 after layout. For example, with 4 pages, index 2 gives 2/3,
                // about 0.667. maxOf(1, …) turns a 1-page document into 0/1 instead of a division
                // by zero.
                if ((dx != 0 || dy != 0) && status != null && options.showPageIndicator) {
                    // The fraction of the way through the document that the current page stands at
                    pageIndicator.text = status(currentPage.toFloat() / maxOf(1, pageCount - 1)) as String
                    // Stops a running fade, shows the indicator fully and restarts the 1 s timer,
                    // so it fades 1 s after the last scroll step.
                    pageIndicator.animate().cancel()
                    pageIndicator.alpha = 1f
                    handler.removeCallbacks(fadeIndicator)
                    handler.postDelayed(fadeIndicator, 1000)
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Once scrolling stops, tiles are rendered for the new viewport.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) refreshPages()
            }
        })
        addView(scroller, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(loadingView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        errorView.addView(messageView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        errorView.visibility = View.GONE
        addView(errorView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        pageIndicator.setTextColor(Color.WHITE)
        pageIndicator.setBackgroundColor(0xB3000000.toInt())
        pageIndicator.setPadding(dp(12), dp(6), dp(12), dp(6))
        // Hidden until the first scroll.
        pageIndicator.alpha = 0f
        addView(pageIndicator, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL)
            .apply { topMargin = dp(16) })
        // A 20 dp strip on the right edge maps the touch height to a 0..1 fraction; it returns
        // true and so consumes every touch. With 4 pages, 0.5 lands on index 2, labelled "3 / 4".
        if (options.fastScroll) {
            val jump = ReaderCallback(this, 2)
            addView(View(activity).apply {
                setBackgroundColor(0x22000000)
                setOnTouchListener { view, event -> jump(event.y / view.height); true }
            }, LayoutParams(dp(20), LayoutParams.MATCH_PARENT, Gravity.END))
        }
        if (options.showToolbar) addToolbar(activity)
        // Storing and opening both run on the single worker, so ViewerTask 1 starts only after the
        // file is written. A failure posts the same ViewerRunnable 0 that openRenderer posts when
        // it fails.
        executor.execute {
            try {
                source.file = ViewerTask(this, 6)() as File
                ViewerTask(this, 1)()
            } catch (e: Exception) {
                Log.w("PdfDocumentView", "Cannot store PDF", e)
                handler.post(ViewerRunnable(this, 0))
            }
        }
    }

    /**
     * Buttons appear left to right in the order they are created. The label takes the free width
     * because of its weight of 1, and tapping it opens the go-to-page dialog. menuButton is kept
     * so that showOptions can click it.
     */
    private fun addToolbar(activity: ComponentActivity) {
        val text = if (darkTheme) Color.WHITE else Color.BLACK
        val bar = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(if (darkTheme) 0xEE202124.toInt() else 0xEEFFFFFF.toInt())
        }
        fun button(icon: Int) = ImageButton(activity).apply {
            setImageResource(icon)
            setColorFilter(text)
            setBackgroundColor(Color.TRANSPARENT)
            bar.addView(this)
        }
        button(android.R.drawable.ic_media_previous).setOnClickListener { ViewerTask(this, 3)() }
        pageLabel = TextView(activity).apply {
            setTextColor(text)
            gravity = Gravity.CENTER
            setOnClickListener { showGoToPage() }
            bar.addView(this, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        button(android.R.drawable.ic_media_next).setOnClickListener { ViewerTask(this, 4)() }
        button(android.R.drawable.ic_dialog_dialer).setOnClickListener { ViewerTask(this, 5)() }
        menuButton = button(android.R.drawable.ic_menu_more).apply { setOnClickListener(ButtonClickListener(this@DocumentView, this, 2)) }
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        toolbar = bar
    }

    /**
     * Converts dp to px with rounding; at a density of 2.75, 12 dp is 33 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

    /**
     * All posts go to the handler in source, so they work before the view is attached, and close
     * can clear everything queued on it.
     */
    override fun getHandler(): Handler = source.handler

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Re-attached after the document was shown: lay the pages out again and reopen it.
        if (pageCount > 0 && !destroyed) ViewerTask(this, 0)()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // oldw of 0 means the first layout, which is skipped. Only a later resize of an opened
        // document posts ViewerRunnable 2, which replaces the renderer.
        if (oldw != 0 && (w != oldw || h != oldh) && pageCount > 0) handler.post(ViewerRunnable(this, 2))
    }

    /** Copies [source]'s stream into [file]. */
    fun writeStream(source: () -> Any?, file: File) {
        // Inside this method `source` is the parameter, not the PdfSource. tempFile is set before
        // copying, so a copy that fails midway still leaves its partial file for teardown to
        // delete.
        tempFile = file
        (source() as InputStream).use { input -> file.outputStream().use { input.copyTo(it) } }
    }

    /** Opens [documentFile] on the worker; the pages are laid out on the main thread once it is open. */
    fun openRenderer() {
        if (closed) return
        executor.execute {
            // The old renderer and descriptor are closed before the new ones open; each close is
            // wrapped so that its failure can't stop the reopen.
            runCatching { source.renderer?.close() }
            runCatching { source.descriptor?.close() }
            // Cleared before the open, so that if the open fails no closed renderer is left in
            // place.
            source.renderer = null
            try {
                val descriptor = ParcelFileDescriptor.open(documentFile, ParcelFileDescriptor.MODE_READ_ONLY)
                source.descriptor = descriptor
                val renderer = PdfRenderer(descriptor)
                source.renderer = renderer
                // Each page is opened and closed in turn, because PdfRenderer allows only one open
                // page at a time. maxOf(1, width) keeps a zero width from dividing by zero.
                val ratios = List(renderer.pageCount) { index -> renderer.openPage(index).use { it.height.toDouble() / maxOf(1, it.width) } }
                // pageCount and pageRatios are written only on the main thread, where the adapter
                // reads them.
                handler.post {
                    pageCount = ratios.size
                    ratios.forEachIndexed { index, ratio -> pageRatios[index] = ratio }
                    layoutPages()
                }
            } catch (e: Exception) {
                Log.w("PdfDocumentView", "Cannot open PDF", e)
                handler.post(ViewerRunnable(this, 0))
            }
        }
    }

    /** Lays out a PageView per page at the current page; ViewerRunnable 3 renders them afresh and reports ready. */
    fun layoutPages() {
        if (pageCount == 0 || destroyed) return
        loadingView.visibility = View.GONE
        errorView.visibility = View.GONE
        // Rebinds every visible page; each bind submits a fresh render.
        adapter.notifyDataSetChanged()
        // Scrolls back to currentPage, which may be the page restored from prefs.
        goToPage(currentPage)
        revealChrome()
        handler.post(ViewerRunnable(this, 3))
    }

    /** Drops every page's bitmaps and renders, and binds the pages again at the current page. */
    fun resetPages() {
        // Raising the generation turns any ViewRefresh posted by an older render into a no-op.
        // cancel(false) removes a queued render but lets a running one finish.
        for (holder in holders) {
            holder.generation++
            holder.pendingTask?.cancel(false)
            holder.pendingTask = null
            holder.clearDetail()
        }
        // The shared bitmap cache is emptied as well.
        source.bitmaps.evictAll()
        adapter.notifyDataSetChanged()
        goToPage(currentPage)
    }

    /** Renders sharp tiles of the visible pages while zoomed, and drops them otherwise. */
    fun refreshPages() {
        // Removing first keeps at most one tile pass queued.
        handler.removeCallbacks(tilePass)
        // At zoom 1 every tile is dropped, so after zooming out pageView.detail is null.
        if (scroller.isZoomed) handler.post(tilePass) else for (holder in holders) holder.clearDetail()
    }

    fun goToPage(index: Int) {
        if (pageCount == 0) return
        // Clamped: with 4 pages, 7 goes to 3 and -1 goes to 0.
        val page = index.coerceIn(0, pageCount - 1)
        // An offset of 0 puts the top of the page at the top of the viewport.
        layoutManager.scrollToPositionWithOffset(page, 0)
        setCurrentPage(page)
    }

    fun turnPage(delta: Int) = goToPage(currentPage + delta)

    private fun setCurrentPage(page: Int) {
        // The label is set even when the page is unchanged, so it picks up a new pageCount after
        // layout; index 2 of 4 reads "3 / 4".
        pageLabel?.text = LocalizedStrings.getLocalizedString(context, R.string.page_label, page + 1, pageCount)
        // Saving and listeners run only when the page really changes.
        if (page == currentPage) return
        currentPage = page
        prefs?.edit()?.putInt("page", page)?.apply()
        // ScrollController registers two listeners here.
        for (listener in pageListeners) listener(page)
    }

    fun selectAll() {
        selectedPages.addAll(0 until pageCount)
    }

    fun setNight(on: Boolean) {
        nightMode = on
        // Only holders that exist now are changed; holders bound later take nightMode in
        // onBindViewHolder.
        for (holder in holders) holder.pageView.night = on
    }

    /**
     * The dialog gets a sorted copy of the selection, the file size (0 when there is no file) and
     * goToPage as its selection callback.
     */
    fun showPageSelector() {
        if (pageCount == 0) return
        PaletteDialog(
            context, if (darkTheme) Theme.dark else Theme.light, options.accentColor, pageCount, currentPage,
            selectedPages.sorted(), nightMode, documentFile?.length() ?: 0L, source, SelectionListener(::goToPage),
        ).show()
    }

    /** Opens the viewer's own menu, the one its toolbar's menu button shows. */
    fun showOptions() {
        // Does nothing when the toolbar was not built, because menuButton is then null.
        menuButton?.performClick()
    }

    /** Asks for a page number; the selected pages are listed below to jump to directly. */
    private fun showGoToPage() {
        val input = EditText(context).apply { inputType = InputType.TYPE_CLASS_NUMBER }
        val dialogHolder = Ref.ObjectRef<AlertDialog?>()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
            addView(input)
            // Rows come in ascending page order and show one-based numbers.
            for (page in selectedPages.sorted()) {
                addView(TextView(context).apply {
                    text = LocalizedStrings.getLocalizedString(context, R.string.jumpPage, page + 1)
                    setPadding(0, dp(12), 0, dp(12))
                    setOnClickListener(DismissingClickListener(this@DocumentView, page, dialogHolder))
                })
            }
        }
        // With 4 pages, 0, 5, an empty entry or a non-number leaves the dialog open with the error
        // "Enter a page from 1 to 4"; 3 goes to index 2.
        val dialog = AlertDialog.Builder(context)
            .setTitle(LocalizedStrings.getLocalizedString(context, R.string.choosePage))
            .setView(content)
            .setPositiveButton(LocalizedStrings.getLocalizedString(context, R.string.ok), null)
            .setNegativeButton(LocalizedStrings.getLocalizedString(context, R.string.cancel), null)
            .show()
        dialogHolder.element = dialog
        // Taken over after show(), so that a bad number keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { GoToPageAction(input, this, dialog)() }
    }

    fun revealChrome() {
        // ViewerTask 7 toggles the chrome; it runs only when the chrome is hidden. The hide timer
        // restarts either way, so the chrome is gone 3 s after the last call.
        if (!chromeVisible && toolbar != null && pageCount > 0) ViewerTask(this, 7)()
        handler.removeCallbacks(hideRunnable)
        handler.postDelayed(hideRunnable, 3000)
    }

    fun hideChrome() {
        // Toggles only when the chrome is showing, so calling this twice hides it once.
        if (chromeVisible && toolbar != null && pageCount > 0) ViewerTask(this, 7)()
    }

    /** Releases the document: the renderer is closed on the worker once its renders are done. */
    fun close() {
        // A second call does nothing.
        if (destroyed) return
        destroyed = true
        source.closed = true
        // Drops every queued tile pass, fade, hide and layout runnable, so none of them touch the
        // view after close.
        handler.removeCallbacksAndMessages(null)
        for (holder in holders) holder.clearDetail()
        // The release is queued behind the renders already on the worker. shutdown lets queued
        // tasks finish but accepts no new ones, so the executor then terminates.
        executor.execute(ViewerRunnable(this, 1))
        executor.shutdown()
    }

    /**
     * pageIndex is -1 while the holder is unbound. generation rises on every bind and reset.
     * pendingTask is the render of the whole page.
     */
    class PageHolder(val pageView: PageView) : RecyclerView.ViewHolder(pageView) {
        var pageIndex = -1
        var generation = 0
        var pendingTask: Future<*>? = null
        /** The detail tile's render. */
        var pending: Future<*>? = null

        /**
         * The tile's render is cancelled before its bitmap is recycled. invalidate makes the view
         * redraw without the tile.
         */
        fun clearDetail() {
            pending?.cancel(false)
            pending = null
            pageView.detail?.recycle()
            pageView.detail = null
            pageView.invalidate()
        }
    }

    private inner class PageAdapter : RecyclerView.Adapter<PageHolder>() {
        /**
         * Zero before the document opens, so the list starts empty.
         */
        override fun getItemCount(): Int = pageCount

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
            val pageView = PageView(context).apply {
                // In page mode the view fits the whole page.
                fitWholePage = fitWidth
                // MATCH_PARENT height makes each page fill the viewport in page mode; in
                // continuous mode bind replaces it with width × ratio.
                layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT)
                    .apply { bottomMargin = dp(8) }
            }
            return PageHolder(pageView).also { holders.add(it) }
        }

        override fun onBindViewHolder(holder: PageHolder, position: Int) {
            val pageView = holder.pageView
            // Cancels the render this holder had for its previous position.
            holder.pendingTask?.cancel(false)
            holder.clearDetail()
            holder.pageIndex = position
            pageView.night = nightMode
            // The old page's bitmap is recycled, so a reused holder never shows the wrong page.
            pageView.base?.recycle()
            pageView.base = null
            val ratio = pageRatios[position] ?: defaultRatio
            pageView.setRatio(ratio)
            if (!fitWidth) {
                // For example, at a width of 1080 a portrait ratio of 842/595 gives 1528 px, and a
                // landscape ratio of 595/842 gives 763 px. The clamp to 1..100000 covers a zero
                // width before layout and extreme ratios.
                pageView.layoutParams = pageView.layoutParams.apply { height = (scroller.width * ratio).toInt().coerceIn(1, 100_000) }
            }
            // After close no work is submitted, because the executor has been shut down and would
            // reject it.
            if (!closed) {
                holder.pendingTask = executor.submit(
                    PageRenderTask(this@DocumentView, holder, ++holder.generation, position, scroller.width, scroller.height),
                )
            }
        }

        override fun onViewRecycled(holder: PageHolder) {
            // -1 keeps lookups by pageIndex from matching a recycled holder.
            holder.pageIndex = -1
            holder.clearDetail()
        }
    }
}
