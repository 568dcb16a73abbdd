/*
 * Puts a fixed 48 dp bar over a DocumentView. The bar holds the page label, a horizontal strip of
 * one-based page numbers, a page-grid button and a menu button. Everything is read from the
 * viewer: the strip's size from pageCount, colours from nightMode, the label from currentPage. Two
 * ReaderCallbacks are added to the viewer's page listeners. refresh redraws theme, label and
 * strip, and MainActivity calls it through onReady once the page count is known.
 */
package app.palette

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Holds a DocumentView under a bar with its page label, a strip of page numbers that follows the
 * current page while [enabled], a page-grid button and a menu.
 */
class ScrollController(context: Context, val scrollView: DocumentView) : FrameLayout(context) {
    /**
     * Reflects isEnabled, which MainActivity turns off when the document fails to open.
     */
    val enabled: Boolean get() = isEnabled
    val scroller = RecyclerView(context)
    private val bar = LinearLayout(context)
    private val label = TextView(context)
    private val gridButton = ImageButton(context)
    private val menuButton = ImageButton(context)

    init {
        val barHeight = (48 * resources.displayMetrics.density).toInt()
        // The top margin keeps the bar from covering the first page.
        addView(scrollView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply { topMargin = barHeight })
        bar.gravity = Gravity.CENTER_VERTICAL
        label.setPadding(24, 0, 24, 0)
        bar.addView(label)
        scroller.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        scroller.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // Zero until the document opens; refresh rebinds the strip afterwards.
            override fun getItemCount() = scrollView.pageCount

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(TextView(context).apply { setPadding(24, 16, 24, 16) }) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                (holder.itemView as TextView).text = "${position + 1}"
                (holder.itemView as TextView).setTextColor(if (scrollView.nightMode) Color.WHITE else Color.BLACK)
                // A tap scrolls the viewer to the zero-based position.
                holder.itemView.setOnClickListener { scrollView.goToPage(position) }
            }
        }
        bar.addView(scroller, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Index 0 is the grid button and 1 the menu button; handleClick tells them apart by
        // identity.
        for ((kind, button) in listOf(gridButton, menuButton).withIndex()) {
            button.setImageResource(if (kind == 0) android.R.drawable.ic_dialog_dialer else android.R.drawable.ic_menu_more)
            button.setBackgroundColor(Color.TRANSPARENT)
            button.setOnClickListener(ButtonClickListener(this, button, kind))
            bar.addView(button)
        }
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, barHeight, Gravity.TOP))
        scrollView.pageListeners.add(ReaderCallback(this, 0))
        scrollView.pageListeners.add(ReaderCallback(this, 1))
        // Runs while pageCount is still 0, so the label and strip start empty.
        refresh()
    }

    fun handleClick(button: ImageButton) {
        if (button === gridButton) {
            scrollView.showPageSelector()
            return
        }
        PopupMenu(context, button).apply {
            // The menu is built fresh on every tap, so its check state and optional items follow
            // the current night mode and callbacks. Share, save and print appear only when their
            // callback is set.
            menu.add(0, 1, 0, LocalizedStrings.getLocalizedString(context, R.string.select_all))
            menu.add(0, 2, 1, LocalizedStrings.getLocalizedString(context, R.string.pdfv_night_mode))
                .setCheckable(true).isChecked = scrollView.nightMode
            menu.add(0, 3, 2, LocalizedStrings.getLocalizedString(context, R.string.pdfv_options))
            if (scrollView.onShare != null) menu.add(0, 4, 3, LocalizedStrings.getLocalizedString(context, R.string.share))
            if (scrollView.onSave != null) menu.add(0, 5, 4, LocalizedStrings.getLocalizedString(context, R.string.save_copy))
            if (scrollView.onPrint != null) menu.add(0, 6, 5, LocalizedStrings.getLocalizedString(context, R.string.print))
            setOnMenuItemClickListener(MenuItemClickListener(this@ScrollController, 1))
            show()
        }
    }

    fun refreshTheme() {
        val night = scrollView.nightMode
        val text = if (night) Color.WHITE else Color.BLACK
        bar.setBackgroundColor(if (night) 0xFF202124.toInt() else Color.WHITE)
        label.setTextColor(text)
        gridButton.setColorFilter(text)
        menuButton.setColorFilter(text)
    }

    fun refreshLabel() {
        // currentPage 2 of 4 shows as page 3 of 4.
        label.text = LocalizedStrings.getLocalizedString(context, R.string.page_label, scrollView.currentPage + 1, scrollView.pageCount)
    }

    fun refresh() {
        refreshTheme()
        refreshLabel()
        scroller.adapter?.notifyDataSetChanged()
    }
}
