/*
 * Delivers a decoded bitmap to a swatch holder, applying it only while the holder still shows that
 * index.
 */
package app.palette

import android.graphics.Bitmap

class BitmapCallback(
    private val holder: PaletteDialog.SwatchHolder,
    private val position: Int,
    private val adapter: PaletteDialog.SwatchAdapter,
) : (Bitmap) -> Unit {
    override fun invoke(bitmap: Bitmap) {
        if (holder.boundPosition == position) adapter.applyBitmap(holder, bitmap)
    }
}
