/*
 * On click, moves the viewer to the stored page index, then dismisses the dialog in the shared
 * holder if one has been set.
 */
package app.palette

import android.app.AlertDialog
import android.view.View
import kotlin.jvm.internal.Ref

internal class DismissingClickListener(
    private val viewer: DocumentView,
    private val index: Int,
    private val dialogHolder: Ref.ObjectRef<AlertDialog?>
) : View.OnClickListener {

    override fun onClick(v: View?) {
        viewer.goToPage(index)
        dialogHolder.element?.dismiss()
    }
}
