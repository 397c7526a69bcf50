// Stand-in for fleet.bundles' resolved plug-ins configuration.
package fleet.bundles

import kotlinx.serialization.Serializable

/** The plug-ins chosen for this frontend: plug-in id to the version resolved for it. */
@Serializable
data class ResolvedPluginsConfig(val plugins: Map<String, String> = emptyMap())
