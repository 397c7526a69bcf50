// Stand-in for noria.windowManagement.api geometry: points, sizes and rectangles of windows on a screen.
package noria.windowManagement.api

data class Point(val x: Float, val y: Float)

data class Size(val width: Float, val height: Float)

data class Rectangle(val origin: Point, val size: Size)
