/*
 * Handles taps on toolbar buttons, and `kind` decides which host type is expected. Kinds 0 and 1
 * pass the tapped button to the host's `handleClick`. Any other kind treats the host as a
 * `DocumentView` and, once pages exist, builds a popup menu anchored to the button. The menu's
 * items depend on the viewer's options, scroll mode and callbacks. The chosen item goes to a
 * `MenuItemClickListener` built with the viewer.
 */
package app.palette

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.PopupMenu

/**
 * Each kind casts `host` to a different type, so a mismatched host and kind throws
 * ClassCastException on the first tap.
 */
class ButtonClickListener(private val host: FrameLayout, private val button: ImageButton, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                        (host as ScrollController).handleClick(button)
                    }
            1 -> {
                        (host as ScrollController).handleClick(button)
                    }
            else -> {
                        val viewer = host as DocumentView
                        val options = viewer.options
                        // With no pages loaded, the tap is ignored and no menu opens.
                        if (viewer.pageCount != 0) {
                            // the popup follows the viewer's dark or light theme
                            val themed = ContextThemeWrapper(
                                viewer.context,
                                if (viewer.darkTheme) android.R.style.Theme_Material
                                else android.R.style.Theme_Material_Light,
                            )
                            PopupMenu(themed, button).apply {
                                // Ids 1 to 9 tell the items apart for the listener. The third
                                // argument sets the display order.
                                menu.add(0, 1, 0, LocalizedStrings.getLocalizedString(viewer.context, R.string.pdfv_theme))
                                if (options.bookmarks) {
                                    menu.add(0, 2, 1, LocalizedStrings.getLocalizedString(viewer.context, R.string.pdfv_bookmarks))
                                }
                                menu.add(0, 3, 2, LocalizedStrings.getLocalizedString(viewer.context, R.string.pdfv_layout))
                                menu.add(0, 4, 3, LocalizedStrings.getLocalizedString(viewer.context, R.string.pdfv_search))
                                // The check mark is set each time the menu is built, so it shows
                                // the night mode at the moment of the tap.
                                menu.add(0, 5, 4, LocalizedStrings.getLocalizedString(viewer.context, R.string.pdfv_night_mode))
                                    .also { item -> item.isCheckable = true }
                                    .also { item -> item.isChecked = viewer.nightMode }
                                // Brightness is offered only in continuous scrolling mode.
                                if (viewer.scroller.continuous) {
                                    menu.add(0, 6, 5, LocalizedStrings.getLocalizedString(viewer.context, R.string.pdfv_brightness))
                                }
                                // Items 7 to 9 form group 1. Each needs export enabled, an
                                // exporter, and its own callback, so any of them can be missing on
                                // its own.
                                if (options.allowExport && viewer.exporter != null) {
                                    if (viewer.onAddBookmark != null) {
                                        menu.add(1, 7, 6, LocalizedStrings.getLocalizedString(viewer.context, R.string.pdfv_add_bookmark))
                                    }
                                    if (viewer.onShowBookmarks != null) {
                                        menu.add(1, 8, 7, LocalizedStrings.getLocalizedString(viewer.context, R.string.pdfv_saved_bookmarks))
                                    }
                                    if (viewer.onShare != null) {
                                        menu.add(1, 9, 8, LocalizedStrings.getLocalizedString(viewer.context, R.string.pdfv_share))
                                    }
                                }
                                setOnMenuItemClickListener(MenuItemClickListener(viewer, 0))
                                show()
                            }
                        }
                    }
        }
    }
}
