// Stand-in for noria.ui.components' popup placement options.
package noria.ui.components

/** Which way a popup grows from its anchor. */
enum class PopupDirection { LeftToRight, RightToLeft }

/** A modal popup takes the keyboard focus while it is open. */
enum class PopupFocusPolicy { Modal }

/** Where a popup sits relative to its anchor. */
enum class PopupPlace { Bottom }
