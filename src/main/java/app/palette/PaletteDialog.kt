/*
 * Shows a bottom-anchored dialog with a grid of numbered image swatches, and reports a tapped
 * swatch's index through selectionListener before dismissing. The init block builds the whole view
 * tree in code and then calls updateState to start in browse mode, where the adapter lists every
 * index below itemCount. When selectedItems is given, two tab buttons switch to select mode, which
 * lists only those indices or shows an empty state. SwatchAdapter maps grid positions back to
 * original indices and shows either a cached bitmap from imageLoader or a placeholder while a
 * decode runs on the loader's executor. SwatchHolder.boundPosition is set on bind and cleared on
 * recycle, which lets BitmapCallback drop bitmaps that arrive after the holder has moved on.
 */
package app.palette

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.format.Formatter
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.roundToInt

/**
 * selectedIndex marks the highlighted swatch and the initial scroll target; selectedItems, when
 * non-null, enables the tab row and supplies the indices for select mode.
 */
class PaletteDialog(
    context: Context,
    private val palette: Theme.Palette,
    private val accentColor: Int,
    private val itemCount: Int,
    private val selectedIndex: Int,
    private val selectedItems: List<Int>?,
    private val tintEnabled: Boolean,
    fileSize: Long,
    private val imageLoader: PdfSource,
    private val selectionListener: SelectionListener,
) : Dialog(context) {

    private val density = context.resources.displayMetrics.density
    /**
     * Converts dp to pixels by multiplying by density and rounding; at density 2.75, dp(28) gives
     * 77.
     */
    private fun dp(value: Int): Int = (value * density).roundToInt()
    /**
     * Kept as a set so each bind can test check-mark membership without scanning the list; a null
     * list yields an empty set, so no check marks show.
     */
    private val selectedSet = selectedItems?.toSet() ?: emptySet()

    private val recyclerView = RecyclerView(context)
    private val emptyView = LinearLayout(context)
    /**
     * Both buttons stay null when selectedItems is null, because the tab row is never built;
     * updateButtonStyle skips null buttons.
     */
    private var browseButton: TextView? = null
    private var selectButton: TextView? = null

    /**
     * Declared above the init block so the grid can attach it and updateState can fill it during
     * construction, since Kotlin runs property initializers and init blocks in source order.
     */
    private val adapter = SwatchAdapter()

    init {
        // Must run before setContentView, because the platform rejects window feature requests
        // once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCanceledOnTouchOutside(true)

        val root = LinearLayout(this.context).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(palette.background)
                val r = dp(28).toFloat()
                // The array holds x and y radii per corner, clockwise from top-left, so only the
                // two top corners are rounded and the bottom edge stays square.
                cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
            }
        }

        // Drag handle pill
        root.addView(View(this.context).apply {
            background = GradientDrawable().apply {
                cornerRadius = dp(2).toFloat()
                setColor(palette.outline)
            }
        }, LinearLayout.LayoutParams(dp(32), dp(4)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = dp(16); bottomMargin = dp(12)
        })

        // Header
        root.addView(LinearLayout(this.context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), 0, dp(20), 0)

            addView(TextView(this.context).apply {
                text = LocalizedStrings.getLocalizedString(this.context, R.string.image_palettes)
                setTextColor(palette.textPrimary)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            })

            addView(TextView(this.context).apply {
                // A localized plural pattern wins over the resource plural
                val pattern = LocalizedStrings.lookupTranslation(this.context, R.plurals.palette_images)
                // A pattern from LocalizedStrings takes precedence. Otherwise the platform plural
                // resource picks the quantity form.
                val count = if (pattern != null) {
                    // The pattern receives itemCount as its single argument.
                    LocalizedStrings.format(pattern, arrayOf(itemCount))
                } else {
                    // itemCount is passed twice: once to choose the plural form and once as the
                    // format argument.
                    this.context.resources.getQuantityString(R.plurals.palette_images, itemCount, itemCount)
                }
                // The size suffix is appended only for a positive fileSize, so a zero or negative
                // size shows just the count.
                text = "$count${
                    if (fileSize > 0) " · ${Formatter.formatShortFileSize(this.context, fileSize)}" else ""
                }"
                setTextColor(palette.textSecondary)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            })

            // Tab buttons (only shown when a selection list is given)
            if (selectedItems != null) {
                addView(LinearLayout(this.context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(0, dp(12), 0, dp(4))

                    browseButton = createActionButton(
                        LocalizedStrings.getLocalizedString(this.context, R.string.show_palettes_button),
                        R.drawable.ic_palette,
                        { updateState(false) },
                    )
                    addView(browseButton)

                    selectButton = createActionButton(
                        LocalizedStrings.getLocalizedString(this.context, R.string.select_palettes_button, selectedItems.size),
                        R.drawable.ic_check_circle,
                        { updateState(true) },
                    )
                    // Only the select button gets an explicit 32dp height and a start margin; the
                    // browse button is added with default wrap parameters.
                    val lp = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        dp(32),
                    ).apply { marginStart = dp(8) }
                    addView(selectButton, lp)
                })
            }
        })

        // Content area (RecyclerView + empty state)
        root.addView(FrameLayout(this.context).apply {
            // The frame is added below with zero height and weight 1, so it fills whatever height
            // the handle and header leave.
            val screenWidth = this.context.resources.displayMetrics.widthPixels
            val horizontalPadding = dp(16)
            // Fits as many 108dp cells as the screen width minus 32dp allows, with a floor of
            // three; at density 2 and 1080px width, (1080 − 64) / 216 gives 4 columns.
            val columns = ((screenWidth - dp(32)) / dp(108)).coerceAtLeast(3)

            recyclerView.apply {
                layoutManager = GridLayoutManager(this@PaletteDialog.context, columns)
                adapter = this@PaletteDialog.adapter
                // With clipToPadding off, items scroll through the padding instead of being cut at
                // it, and the 24dp bottom padding leaves room after the last row.
                clipToPadding = false
                setPadding(horizontalPadding, dp(8), horizontalPadding, dp(24))
                overScrollMode = View.OVER_SCROLL_NEVER
            }
            addView(recyclerView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))

            // Empty state
            emptyView.apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(32), dp(48), dp(32), dp(48))
                // Stays hidden until updateState finds select mode with no indices.
                visibility = View.GONE

                addView(ImageView(context).apply {
                    setImageResource(R.drawable.ic_selection_empty)
                    imageTintList = android.content.res.ColorStateList.valueOf(palette.textSecondary)
                }, LinearLayout.LayoutParams(dp(40), dp(40)))

                addView(TextView(context).apply {
                    text = LocalizedStrings.getLocalizedString(this.context, R.string.no_images_selected)
                    setTextColor(palette.textSecondary)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    gravity = Gravity.CENTER
                    setPadding(0, dp(12), 0, 0)
                })
            }
            addView(emptyView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ))

        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f,
        ))

        setContentView(root)

        // Pads the root's bottom by the system bar inset so the end of the grid clears the
        // navigation bar; the insets are passed on unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            view.updatePadding(bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom)
            insets
        }

        // Initial state
        updateState(inSelectMode = false)
        // Clamps into 0..itemCount−1, with the upper bound floored at 0 so an empty list still
        // scrolls to 0; selectedIndex 10 with 5 items scrolls to 4.
        recyclerView.scrollToPosition(selectedIndex.coerceIn(0, (itemCount - 1).coerceAtLeast(0)))

        // Window setup
        window?.apply {
            // A transparent window background lets the root's rounded top corners show instead of
            // the window's default background.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
            // Sizes the sheet to 85% of the screen height; a 2000px screen gives a 1700px window.
            val height = (context.resources.displayMetrics.heightPixels * 0.85f).roundToInt()
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height)
            setWindowAnimations(android.R.style.Animation_InputMethod)
        }
    }

    /**
     * Builds a tab with an 18dp leading icon; the drawable is mutated so the tint that
     * updateButtonStyle later applies does not leak into other users of the same resource.
     */
    private fun createActionButton(text: String, icon: Int, onClick: () -> Unit): TextView {
        return TextView(context).apply {
            this.text = text
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(8), 0, dp(16), 0)
            compoundDrawablePadding = dp(8)
            context.getDrawable(icon)?.mutate()?.let {
                it.setBounds(0, 0, dp(18), dp(18))
                setCompoundDrawablesRelative(it, null, null, null)
            }
            minHeight = dp(32)
            setOnClickListener { onClick() }
        }
    }

    /**
     * Browse mode sets adapter.items to null so every index shows, and select mode sets it to
     * selectedItems; a full notifyDataSetChanged is used because the whole list changes.
     */
    private fun updateState(inSelectMode: Boolean) {
        updateButtonStyle(browseButton, !inSelectMode)
        updateButtonStyle(selectButton, inSelectMode)

        val data = selectedItems
        adapter.items = if (inSelectMode) (data ?: emptyList()) else null
        @Suppress("NotifyDataSetChanged")
        adapter.notifyDataSetChanged()

        // The grid is made INVISIBLE rather than GONE, so it keeps its layout space while the
        // empty view sits over it in the frame.
        val showEmpty = inSelectMode && (data == null || data.isEmpty())
        emptyView.visibility = if (showEmpty) View.VISIBLE else View.GONE
        recyclerView.visibility = if (showEmpty) View.INVISIBLE else View.VISIBLE
        // Select mode returns to the top, and browse mode returns to the highlighted swatch.
        recyclerView.scrollToPosition(if (inSelectMode) 0 else selectedIndex.coerceAtLeast(0))
    }

    /**
     * The active tab gets accent text and icon on a translucent accent fill; the inactive tab gets
     * primary text, a secondary icon and an outline stroke. Null buttons are ignored because the
     * tab row may not exist.
     */
    private fun updateButtonStyle(button: TextView?, isActive: Boolean) {
        if (button == null) return
        val color = if (isActive) accentColor else palette.textSecondary

        button.setTextColor(if (isActive) accentColor else palette.textPrimary)
        button.compoundDrawableTintList = android.content.res.ColorStateList.valueOf(color)
        button.background = GradientDrawable().apply {
            cornerRadius = dp(8).toFloat()
            if (isActive) setColor(ColorUtils.setAlphaComponent(accentColor, 41))
            else setStroke(dp(1), palette.outline)
        }
        button.isSelected = isActive
    }

    /**
     * RecyclerView adapter that supports both browse mode (all palettes)
     * and select mode (only selected palettes).
     */
    inner class SwatchAdapter : RecyclerView.Adapter<SwatchHolder>() {

        /** When non-null, only these original indices are shown. */
        var items: List<Int>? = null

        /**
         * Maps each colour channel c to 255 − c and keeps alpha, which inverts the image colours;
         * it is applied only when tintEnabled.
         */
        private val tintFilter = ColorMatrixColorFilter(
            ColorMatrix(floatArrayOf(
                -1f, 0f, 0f, 0f, 255f,
                0f, -1f, 0f, 0f, 255f,
                0f, 0f, -1f, 0f, 255f,
                0f, 0f, 0f, 1f, 0f,
            ))
        )

        /**
         * In select mode the count is the list length; otherwise it is itemCount.
         */
        override fun getItemCount(): Int = items?.size ?: this@PaletteDialog.itemCount

        /**
         * Builds each cell in code: a column with a ripple foreground holding the image frame, a
         * corner check mark and a number label below. The views are handed to SwatchHolder so
         * binding needs no lookups.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SwatchHolder {
            val container = SquareFrameLayout(parent.context)
            val image = ImageView(parent.context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                // clipToOutline makes the bitmap follow the rounded background's outline.
                clipToOutline = true
                background = GradientDrawable().apply {
                    cornerRadius = dp(8).toFloat()
                    setColor(palette.surfaceVariant)
                }
            }
            container.addView(image, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
            val check = ImageView(parent.context).apply {
                setImageResource(R.drawable.ic_check_circle)
                imageTintList = android.content.res.ColorStateList.valueOf(accentColor)
            }
            container.addView(check, FrameLayout.LayoutParams(dp(20), dp(20), Gravity.TOP or Gravity.END)
                .apply { setMargins(dp(4), dp(4), dp(4), dp(4)) })

            val label = TextView(parent.context).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                gravity = Gravity.CENTER
                setPadding(0, dp(6), 0, 0)
            }

            return SwatchHolder(
                LinearLayout(parent.context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    setPadding(dp(4), dp(4), dp(4), dp(4))

                    val ripple = TypedValue()
                    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)
                    // The ripple is set only when the theme resolves the attribute to a drawable
                    // resource.
                    if (ripple.resourceId != 0) foreground = context.getDrawable(ripple.resourceId)

                    layoutParams = RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT,
                    ).apply { setMargins(dp(2), dp(4), dp(2), dp(4)) }

                    addView(container, LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ))
                    addView(label)
                },
                container, image, check, label,
            )
        }

        /**
         * Turns the adapter position into the palette index, styles the cell, and wires the tap.
         * It then shows a cached bitmap, or a placeholder while a background decode runs.
         */
        override fun onBindViewHolder(holder: SwatchHolder, position: Int) {
            // In select mode, position 2 with items [5, 9, 14] binds index 14; in browse mode the
            // position is the index.
            val originalIndex = items?.getOrNull(position) ?: position
            // Recorded before the callback below is created, so a callback can compare against it.
            holder.boundPosition = originalIndex
            val isSelected = originalIndex == selectedIndex

            val ctr = holder.container
            // A new background is built on each bind because selected and plain cells differ in
            // stroke width and colour; at density 2 the selected stroke is 5px against 2px.
            ctr.background = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat()
                setStroke(
                    if (isSelected) (2.5f * density).roundToInt() else dp(1),
                    if (isSelected) accentColor else palette.outline,
                )
            }
            // The selected cell gets more padding so the image stays inside its wider stroke.
            val pad = if (isSelected) dp(3) else dp(1)
            ctr.setPadding(pad, pad, pad, pad)

            holder.check.visibility = if (originalIndex in selectedSet) View.VISIBLE else View.GONE
            // Labels are one-based, so index 0 reads 1.
            holder.label.text = "${originalIndex + 1}"
            holder.label.setTextColor(if (isSelected) accentColor else palette.textSecondary)
            holder.label.typeface = if (isSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT

            holder.itemView.contentDescription =
                LocalizedStrings.getLocalizedString(context, R.string.palette_swatch, originalIndex + 1)
            // The listener receives the original index rather than the adapter position, and the
            // dialog closes right after.
            holder.itemView.setOnClickListener {
                selectionListener.onPaletteSelected(originalIndex)
                dismiss()
            }

            val cached = imageLoader.bitmaps.get(originalIndex)
            if (cached != null) {
                applyBitmap(holder, cached)
            } else {
                // Clears any inversion filter that applyBitmap may have left on a recycled holder
                // before showing the tinted placeholder.
                holder.image.colorFilter = null
                holder.image.setImageResource(R.drawable.ic_image_placeholder)
                holder.image.imageTintList = android.content.res.ColorStateList.valueOf(
                    ColorUtils.setAlphaComponent(palette.textSecondary, 89)
                )
                holder.image.scaleType = ImageView.ScaleType.CENTER
                // The callback captures this holder and index; if the holder is rebound or
                // recycled before the decode finishes, boundPosition no longer matches and the
                // bitmap is dropped.
                val onLoaded = BitmapCallback(holder, originalIndex, this)
                // A second cache lookup lets a bitmap stored since the first check be applied at
                // once, without scheduling a decode.
                val loaded = imageLoader.bitmaps.get(originalIndex)
                if (loaded != null) {
                    onLoaded(loaded)
                } else if (!imageLoader.closed) {
                    // Decode off the main thread unless the loader was released
                    imageLoader.executor.execute { imageLoader.decode(originalIndex, onLoaded) }
                }
            }
        }

        /**
         * Resetting boundPosition to -1 makes any pending callback for this holder a no-op, and
         * clearing the drawable drops the view's reference to the old bitmap.
         */
        override fun onViewRecycled(holder: SwatchHolder) {
            holder.boundPosition = -1
            holder.image.setImageDrawable(null)
        }

        /**
         * Undoes the placeholder tint and CENTER scale before showing the bitmap, then sets or
         * clears the inversion filter so a recycled holder does not keep a stale one.
         */
        fun applyBitmap(holder: SwatchHolder, bitmap: Bitmap) {
            holder.image.imageTintList = null
            holder.image.scaleType = ImageView.ScaleType.FIT_CENTER
            holder.image.setImageBitmap(bitmap)
            holder.image.colorFilter = if (tintEnabled) tintFilter else null
        }
    }

    class SwatchHolder(
        view: LinearLayout,
        val container: SquareFrameLayout,
        val image: ImageView,
        val check: ImageView,
        val label: TextView,
    ) : RecyclerView.ViewHolder(view) {
        /**
         * Holds the palette index last bound, not the adapter position; -1 means unbound.
         */
        var boundPosition: Int = -1
    }

    /**
     * Sets the height to the width divided by 0.72, whatever height the parent offers; a
     * 100px-wide cell measures 139px tall (100 / 0.72 ≈ 138.9, rounded).
     */
    class SquareFrameLayout(context: Context) : FrameLayout(context) {
        private val ratio = 0.72f
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val size = MeasureSpec.getSize(widthMeasureSpec)
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                (size / ratio).roundToInt(),
                MeasureSpec.EXACTLY,
            ))
        }
    }
}
