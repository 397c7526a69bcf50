// Stand-in for androidx.compose.ui.unit.DpOffset: a point in density-independent pixels.
package androidx.compose.ui.unit

data class DpOffset(val x: Float, val y: Float)
