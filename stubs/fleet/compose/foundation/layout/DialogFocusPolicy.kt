// Stand-in for fleet.compose.foundation.layout: whether a dialog takes the window's focus.
package fleet.compose.foundation.layout

enum class DialogFocusPolicy { MODAL, NON_MODAL }
