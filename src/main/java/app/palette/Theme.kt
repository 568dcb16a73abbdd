/*
 * Two fixed five-colour sets, light and dark; DocumentView passes one to PaletteDialog according
 * to colorMode.
 */
package app.palette

object Theme {
    class Palette(
        val background: Int,
        val outline: Int,
        val textPrimary: Int,
        val textSecondary: Int,
        val surfaceVariant: Int
    )

    val light = Palette(0xFFFFFFFF.toInt(), 0xFFC4C7C5.toInt(), 0xFF1F1F1F.toInt(), 0xFF5F6368.toInt(), 0xFFEEF0F2.toInt())
    val dark = Palette(0xFF202124.toInt(), 0xFF5F6368.toInt(), 0xFFE8EAED.toInt(), 0xFFBDC1C6.toInt(), 0xFF303134.toInt())
}
