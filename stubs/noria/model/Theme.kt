// Stand-in for noria's theme model: a loaded theme is a map from typed keys to values.
package noria.model

data class ThemeKey<T>(val name: String)

class Theme(val map: Map<ThemeKey<*>, Any>) {
  @Suppress("UNCHECKED_CAST")
  fun <T> getOrNull(key: ThemeKey<T>): T? = map[key] as T?
}
