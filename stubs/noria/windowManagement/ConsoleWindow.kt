// Stand-in for the native window, its renderer, keyboard and mouse: a console. After each command
// it prints every window's layout, the focused editor with its carets, popups and the theme.
package noria.windowManagement

import andel.operation.capture
import com.jetbrains.rhizomedb.getOptional
import fleet.common.document.EditorEntity
import fleet.common.settings.LocalSettings
import fleet.common.settings.SettingsKey
import fleet.dock.api.SelectedThemeState
import fleet.dock.api.current
import fleet.frontend.FleetFrontendSettingsKeys
import fleet.frontend.ThisFrontend
import fleet.frontend.actions.ActionEntity
import fleet.frontend.actions.DataContext
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.performAction
import fleet.frontend.actions.presentedNames
import fleet.frontend.editor.EditorSettingsKeys
import fleet.frontend.editor.actions.TYPE_ACTION_ID
import fleet.frontend.editor.components.EditorNotificationEntity
import fleet.frontend.editor.components.toEditorPopup
import fleet.frontend.frontendPluginScope
import fleet.frontend.layout.AirWindowLayoutEntity
import fleet.frontend.layout.FleetWindowLayoutEntity
import fleet.frontend.layout.LayoutEntity
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.SplitPanelEntity
import fleet.frontend.layout.TabContent
import fleet.frontend.layout.TabEntity
import fleet.frontend.layout.TabGroupEntity
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.displayName
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.layout.layoutOrNull
import fleet.frontend.layout.tabs
import fleet.frontend.layout.windowPosition
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.navigation.navigate
import fleet.frontend.theme.DefaultThemeEntity
import fleet.frontend.theme.reloadTheme
import fleet.frontend.startupTheme
import fleet.frontend.toFileAddress
import fleet.frontend.workspace.deleteRecentWorkspace
import fleet.frontend.workspace.openRecentWorkspace
import fleet.frontend.workspace.recentWorkspacesText
import fleet.kernel.change
import fleet.compose.theme.keys.ThemeKeys
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import noria.model.CommonDataKeys
import noria.model.CommonTrigger
import noria.ui.components.editor.EditorViewport
import noria.windowManagement.api.Point
import java.io.BufferedReader
import java.io.PrintStream
import java.nio.file.Path
import kotlin.coroutines.coroutineContext

class ConsoleWindow(private val input: BufferedReader, private val out: PrintStream) {
  private val viewport = EditorViewport()

  /** Reads commands until `quit`, the end of input or the frontend closing. */
  suspend fun run() {
    // Showing the windows gives each its native id, which a workspace opened from it refers to.
    // The window it reads commands for holds the focus, as the native one reports.
    change {
      WindowEntity.all().forEach { it[WindowEntity.idAttr] = it.eid.toLong() }
      lastFocusedWindow()[WindowEntity.focusedAttr] = true
    }
    render()
    while (!ThisFrontend.closed.isCompleted) {
      val line = withContext(Dispatchers.IO) { input.readLine() }?.trim() ?: break
      if (line == "quit") break
      if (line.isEmpty()) continue
      val message = try {
        execute(line)
      }
      catch (e: Exception) {
        "failed: ${e.message}"
      }
      message?.let { out.println(it) }
      // The changes the command launched (a notice shown, a popup closed) land before it is shown.
      yield()
      render()
    }
  }

  /** Runs one command; the message to show, if any. */
  suspend fun execute(line: String): String? {
    val words = line.split(' ').filter { it.isNotEmpty() }
    val editor = focusedEditor()
    val document = editor?.model?.editor?.document
    return when (words[0]) {
      "open" -> {
        val offset = words.getOrNull(2)?.toLong()
        navigate(Path.of(words[1]).toFileAddress(), offset, ShowOpts(focus = true)) ?: return "cannot open ${words[1]}"
        null
      }
      "type" -> perform(TYPE_ACTION_ID, mapOf(CommonDataKeys.typedText to line.removePrefix("type").removePrefix(" ")))
      "click" -> {
        val target = document?.capture(words[1].toLong()) ?: return "no editor"
        val count = words.getOrNull(2)?.toIntOrNull()
        val context: DataContext = mapOf(CommonDataKeys.targetOffset to target, CommonDataKeys.addCaretMode to ("add" in words))
        if (count == null) perform(CommonTrigger.SetCaret.name, context)
        else perform(CommonTrigger.SetCaretWithSelection.name, context + (CommonDataKeys.clickCount to count))
      }
      "select" -> {
        document ?: return "no editor"
        perform(CommonTrigger.SetCaretWithSelection.name, mapOf(
          CommonDataKeys.originOffset to document.capture(words[1].toLong()),
          CommonDataKeys.targetOffset to document.capture(words[2].toLong()),
          CommonDataKeys.clickCount to 1,
          CommonDataKeys.addCaretMode to false,
        ))
      }
      "rect" -> {
        document ?: return "no editor"
        perform(CommonTrigger.SelectRectangle.name, mapOf(
          CommonDataKeys.originOffset to document.capture(words[1].toLong()),
          CommonDataKeys.originPoint to pointAt(document.text, words[1].toLong()),
          CommonDataKeys.targetPoint to pointAt(document.text, words[2].toLong()),
        ))
      }
      "set" -> set(words[1], line.substringAfter(words[1]).trim())
      "recent" -> when (words.getOrNull(1)) {
        null -> recentWorkspacesText().ifEmpty { "no recent workspaces" }
        "open" -> {
          openRecentWorkspace(words[2].toInt(), lastFocusedWindow().getOptional(WindowEntity.idAttr))
          null
        }
        "delete" -> {
          deleteRecentWorkspace(words[2].toInt())
          null
        }
        else -> "usage: recent [open N | delete N]"
      }
      else -> perform(line, emptyMap())
    }
  }

  private suspend fun perform(command: String, extra: DataContext): String? {
    val context = editorContext() + extra
    // An action's shown name (an intent's, say) runs it too.
    val id = command.takeIf { ActionEntity.all().any { a -> a.id == command || command in a.builder.aliases || a.builder.triggers.any { it.name == command } } }
      ?: ActionEntity.all().firstOrNull { presentedNames(it.id, context) == listOf(command) }?.id
      ?: return "unknown command: $command"
    return if (performAction(id, context)) null else "nothing to do: $command"
  }

  private fun editorContext(): DataContext {
    val editor = focusedEditor() ?: return emptyMap()
    val notice = EditorNotificationEntity.all().lastOrNull { it.editor == editor }
    return listOfNotNull(
      CommonDataKeys.editorModel to editor.model,
      CommonDataKeys.editorViewport to viewport,
      FleetDataKeys.editorEntity to editor,
      FleetDataKeys.lastEditorEntity to editor,
      notice?.let { CommonDataKeys.editorPopup to it.toEditorPopup(frontendPluginScope()) {} },
    ).toMap()
  }

  private fun pointAt(text: andel.editor.Text, offset: Long): Point {
    val line = text.lineOf(offset)
    val column = offset - text.lineStart(line)
    return Point(column * viewport.charWidth, line * viewport.lineHeight + viewport.lineHeight / 2)
  }

  private suspend fun set(name: String, value: String): String? {
    val key = settingsKeys().firstOrNull { it.key == name } ?: return "unknown setting: $name"
    val element = listOf({ Json.parseToJsonElement(value) }, { JsonPrimitive(value) }).firstNotNullOfOrNull { parse ->
      runCatching { parse().also { Json.decodeFromJsonElement(key.serializer, it) } }.getOrNull()
    } ?: return "not a value of $name: $value"
    LocalSettings.set(name, element)
    return null
  }

  private fun settingsKeys(): List<SettingsKey<*>> =
    listOf(FleetFrontendSettingsKeys, EditorSettingsKeys).flatMap { keys ->
      keys.javaClass.methods.filter { it.parameterCount == 0 && it.returnType == SettingsKey::class.java }.map { it.invoke(keys) as SettingsKey<*> }
    }

  /** The editor of the active tab in the focused window's last focused tab group. */
  private fun focusedEditor(): EditorEntity? {
    val window = WindowEntity.all().takeIf { it.isNotEmpty() }?.let { lastFocusedWindow() } ?: return null
    val tab = window.layoutOrNull()?.lastFocusedTabGroup?.active as? TabEntity ?: return null
    val view = (tab.content as? TabContent.Realized)?.viewEntity ?: return null
    return view.getOptional(ViewEntity.userEntityAttr) as? EditorEntity
  }

  private suspend fun render() {
    val text = StringBuilder()
    for (window in WindowEntity.all()) {
      val position = window.windowPosition
      text.append("== window ${window.eid} ${position.size.width.toInt()}x${position.size.height.toInt()}")
      text.append(if (position.maximized) " maximized" else "").append(" ==\n")
      when (val layout = window.layoutOrNull()) {
        is FleetWindowLayoutEntity -> {
          text.append("focus: ${layout.focusPlace.javaClass.simpleName}\n")
          listOf("main" to layout.mainPanel, "left" to layout.leftPanel, "right" to layout.rightPanel, "bottom" to layout.bottomPanel)
            .forEach { (name, panel) -> panel(text, "$name panel", panel, "") }
        }
        is AirWindowLayoutEntity -> {
          text.append("focus: ${layout.focusPlace}, state: ${layout.layoutState}\n")
          text.append("conversation panel: ${layout.conversationPanel.children.joinToString { layoutName(it) }}\n")
          panel(text, "context panel", layout.contextPanel, "")
        }
        else -> text.append("no layout\n")
      }
    }
    focusedEditor()?.let { editor(text, it) }
    val themeId = coroutineContext[SelectedThemeState]?.current
    val theme = themeId?.let { runCatching { reloadTheme(it, DefaultThemeEntity.single().defaultTheme) }.getOrNull() } ?: startupTheme
    val themeName = theme?.getOrNull(ThemeKeys.themeName)
    text.append("theme: ${themeId?.id} ($themeName)\n")
    out.print(text)
    out.flush()
  }

  private fun panel(text: StringBuilder, name: String, panel: SplitPanelEntity, indent: String) {
    text.append("$indent$name${if (panel.visible) "" else " (hidden)"}: ${panel.splitLayout}\n")
    for (split in panel.splits) {
      when (split) {
        is TabGroupEntity -> {
          text.append("$indent  group:")
          if (split.tabs.isEmpty()) text.append(" (empty)")
          for (tab in split.tabs) {
            text.append(" [").append(tab.displayName())
            if (tab == split.active) text.append(" *")
            if (tab == split.preview) text.append(" preview")
            if (tab.isPinned) text.append(" pinned")
            if (tab.content is TabContent.Loading) text.append(" loading")
            text.append("]")
          }
          text.append("\n")
        }
        is SplitPanelEntity -> panel(text, "split", split, "$indent  ")
        else -> text.append("$indent  ${layoutName(split)}\n")
      }
    }
  }

  private fun layoutName(layout: LayoutEntity): String = layout.javaClass.simpleName

  /** The text with `|` at each caret and `[` `]` around each selection. */
  private fun editor(text: StringBuilder, editor: EditorEntity) {
    val model = editor.model.editor
    val string = model.document.text.string
    val marks = model.multiCaret.carets.flatMap { caret ->
      val selection = caret.selection
      listOfNotNull(
        caret.offset to '|',
        (selection.start to '[').takeIf { caret.hasSelection() },
        (selection.end to ']').takeIf { caret.hasSelection() },
      )
    }.sortedWith(compareBy({ it.first }, { "]|[".indexOf(it.second) }))
    val shown = StringBuilder(string)
    marks.asReversed().forEach { (offset, mark) -> shown.insert(offset.toInt(), mark) }
    text.append("-- editor${if (model.writable) "" else " (read-only)"}${editor.fileAddress?.let { " " + it.path.name } ?: ""} --\n")
    text.append(shown).append(if (shown.endsWith("\n")) "" else "\n").append("--\n")
    for (notice in EditorNotificationEntity.all().filter { it.editor == editor }) {
      text.append("notice at ${notice.anchor.offset}: ${notice.text}\n")
    }
  }
}
