/*
 * Popup entity kind that closeAllTooltips closes while other popups stay open.
 */
package fleet.frontend.editor.components

interface EditorTooltip : EditorPopupEntity
