// Stand-in for noria.ui.components.split: the two sides of a split.
package noria.ui.components.split

enum class SplitPart { FIRST, SECOND }
