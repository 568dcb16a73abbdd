/*
 * Four float edges of a rectangle; the constructor doesn't check their order.
 */
package app.palette

class PageRect(val left: Float, val top: Float, val right: Float, val bottom: Float)
