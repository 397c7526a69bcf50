/*
 * Marker type for editor context menus that adds nothing beyond EditorPopupEntity.
 */
package fleet.frontend.editor.components

interface EditorContextMenu : EditorPopupEntity
