/*
 * Runs one of three viewer actions chosen by kind. 0 scrolls a ScrollController to an Int
 * position, 1 refreshes it, and any other value jumps a DocumentView to a Float progress. The
 * target's type must match kind, or the cast fails.
 */
package app.palette

import android.widget.FrameLayout

internal class ReaderCallback(
    private val target: FrameLayout,
    private val kind: Int
) : (Any?) -> Any? {

    override fun invoke(arg: Any?): Any? {
        when (kind) {
            0 -> {
                val controller = target as ScrollController
                val position = arg as Int
                if (controller.enabled) controller.scroller.scrollToPosition(position)
            }
            1 -> {
                val controller = target as ScrollController
                controller.refresh()
            }
            else -> {
                val viewer = target as DocumentView
                val progress = arg as Float
                val count = viewer.pageCount
                // Rounds to the nearest page: 10 pages at progress 0.5 gives 0.5×9+0.5 = 5, and
                // the label shows 6.
                val index = if (count <= 1) 0 else (progress.coerceIn(0f, 1f) * (count - 1) + 0.5f).toInt().coerceIn(0, count - 1)
                val manager = viewer.layoutManager
                manager.scrollToPositionWithOffset(index.coerceIn(0, viewer.pageCount - 1), 0)
                viewer.pageLabel?.text = LocalizedStrings.getLocalizedString(viewer.context, R.string.page_label, index + 1, viewer.pageCount)
            }
        }
        return Unit
    }
}
