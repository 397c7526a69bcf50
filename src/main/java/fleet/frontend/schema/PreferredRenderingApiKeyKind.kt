package fleet.frontend.schema

import fleet.schema.protocol.ConfigSchema
import noria.windowManagement.extensions.RenderApis

/**
 * The preferred rendering API setting accepts only the keys of known rendering APIs.
 */
object PreferredRenderingApiKeyKind : ConfigSchema {
  override fun accepts(value: Any?): Boolean = RenderApis.entries.any { it.key == value }
}
