/*
 * Holds reader settings: scroll, night and color modes, feature switches, start page, accent color
 * and title.
 */
package app.palette

internal data class PdfReaderOptions(
    val scrollMode: String?,
    val nightMode: String,
    val colorMode: String,
    val rememberPage: Boolean,
    val showToolbar: Boolean,
    val showPageIndicator: Boolean,
    val fastScroll: Boolean,
    val zoomEnabled: Boolean,
    val bookmarks: Boolean,
    val allowExport: Boolean,
    val startPage: Int,
    val accentColor: Int,
    val title: String
)
