/*
 * Marker interface: closeAllPopupsExcept never closes popups that implement it.
 */
package fleet.frontend.editor.components

interface EditorProtectedPopup
