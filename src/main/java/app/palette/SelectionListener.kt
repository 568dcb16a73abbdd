/*
 * A callback for a chosen index; as a fun interface it takes a lambda or method reference.
 */
package app.palette

fun interface SelectionListener {
    fun onPaletteSelected(index: Int)
}
