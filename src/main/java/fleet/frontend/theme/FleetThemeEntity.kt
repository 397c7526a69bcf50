package fleet.frontend.theme

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import fleet.dock.api.ThemeId
import fleet.themes.DefaultTheme
import fleet.themes.FleetTheme

/** A registered theme; editable ones are backed by a file in the editable themes folder. */
data class FleetThemeEntity(override val eid: EID) : Entity {
  val id: ThemeId by idAttr
  val theme: FleetTheme by themeAttr
  val editable: Boolean by editableAttr

  companion object : EntityType<FleetThemeEntity>(FleetThemeEntity::class, ::FleetThemeEntity) {
    val idAttr = requiredTransient<ThemeId>("id", Indexing.UNIQUE)
    val themeAttr = requiredTransient<FleetTheme>("theme")
    val editableAttr = requiredTransient<Boolean>("editable")
  }
}

/** The dark and light defaults that themes fall back to. */
data class DefaultThemeEntity(override val eid: EID) : Entity {
  val defaultTheme: DefaultTheme by defaultThemeAttr

  companion object : EntityType<DefaultThemeEntity>(DefaultThemeEntity::class, ::DefaultThemeEntity) {
    val defaultThemeAttr = requiredTransient<DefaultTheme>("defaultTheme")
  }
}

/** The themes the settings offer: each id with its name. */
data class ThemeSettingsInfoEntity(override val eid: EID) : Entity {
  val themes: Map<ThemeId, String> by themesAttr

  companion object : EntityType<ThemeSettingsInfoEntity>(ThemeSettingsInfoEntity::class, ::ThemeSettingsInfoEntity) {
    val themesAttr = requiredTransient<Map<ThemeId, String>>("themes")
  }
}
