// Stand-in for the theme files library. A theme is a JSON file of named keys:
// {"name": "Dark", "kind": "dark", "colors": {"background": "#1e1f22", ...}}.
package fleet.themes

import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.keys.ThemeKind
import fleet.dock.api.ThemeId
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import noria.model.Theme
import noria.model.ThemeKey
import java.nio.file.Path
import kotlin.io.path.readText

/** Reads a theme's text on each load, so a changed file is seen. Editable files may hold comments. */
class ThemeLoader(private val read: () -> String, val editable: Boolean = false) {
  fun load(): String = read()

  companion object {
    fun fromPath(path: Path): ThemeLoader = ThemeLoader({ path.readText() }, editable = true)
  }
}

data class FleetTheme(val id: ThemeId, val loader: ThemeLoader, val parentThemeId: ThemeId? = null)

data class DefaultTheme(val dark: FleetTheme, val light: FleetTheme)

@OptIn(ExperimentalSerializationApi::class)
private val editableJson = Json { allowComments = true; allowTrailingComma = true }

private val prettyJson = Json { prettyPrint = true }

private fun parseObject(content: String, editable: Boolean): JsonObject =
  (if (editable) editableJson else Json).parseToJsonElement(content).jsonObject

private fun parse(content: String, editable: Boolean): Map<ThemeKey<*>, Any> {
  val json = parseObject(content, editable)
  val map = HashMap<ThemeKey<*>, Any>()
  json["name"]?.let { map[ThemeKeys.themeName] = it.jsonPrimitive.content }
  json["kind"]?.let { kind -> map[ThemeKeys.themeKind] = ThemeKind.entries.first { it.name.equals(kind.jsonPrimitive.content, true) } }
  json["colors"]?.jsonObject?.forEach { (key, value) -> map[ThemeKey<String>(key)] = value.jsonPrimitive.content }
  return map
}

/** Throws when [content] is not a theme; colours it leaves out come from the default of its kind. */
fun loadFleetTheme(content: String, editable: Boolean, source: String, defaultTheme: DefaultTheme): Theme {
  val own = try {
    parse(content, editable)
  }
  catch (e: Exception) {
    throw IllegalArgumentException("Failed to parse theme from $source", e)
  }
  val base = if (own[ThemeKeys.themeKind] == ThemeKind.Light) defaultTheme.light else defaultTheme.dark
  val inherited = parse(base.loader.load(), base.loader.editable) - ThemeKeys.themeName - ThemeKeys.themeKind
  return Theme(inherited + own)
}

fun loadFleetTheme(theme: FleetTheme, defaultTheme: DefaultTheme): Theme =
  loadFleetTheme(theme.loader.load(), theme.loader.editable, theme.id.id, defaultTheme)

fun FleetTheme?.canBeParsed(): Boolean =
  this != null && runCatching { parse(loader.load(), loader.editable) }.isSuccess

/** A copy of the theme's file for the user to edit, with [nameSuffix] added to its name. */
fun FleetTheme.createEditableThemeContent(nameSuffix: String = ""): String {
  val json = parseObject(loader.load(), loader.editable)
  val name = json["name"]?.jsonPrimitive?.content ?: id.id
  return prettyJson.encodeToString(JsonElement.serializer(), JsonObject(json + ("name" to JsonPrimitive(name + nameSuffix))))
}

private const val DARK_JSON = """{
  "name": "Dark",
  "kind": "dark",
  "colors": {"background": "#1e1f22", "foreground": "#dfe1e5", "caret": "#ced0d6", "selection": "#214283", "accent": "#3574f0"}
}"""

private const val LIGHT_JSON = """{
  "name": "Light",
  "kind": "light",
  "colors": {"background": "#ffffff", "foreground": "#1e1f22", "caret": "#000000", "selection": "#a6d2ff", "accent": "#3574f0"}
}"""

val THEME_DEFAULT_DARK = FleetTheme(ThemeId("dark"), ThemeLoader({ DARK_JSON }))

val THEME_DEFAULT_LIGHT = FleetTheme(ThemeId("light"), ThemeLoader({ LIGHT_JSON }))

val BUNDLED_THEMES: List<FleetTheme> = listOf(THEME_DEFAULT_DARK, THEME_DEFAULT_LIGHT)
