/*
 * A fallback supplier that throws an error instead of returning a PluginScope.
 */
package fleet.frontend

import fleet.kernel.plugins.PluginScope

private object LocalPluginScopeNotProvided : () -> PluginScope {
  override fun invoke(): PluginScope {
    error("LocalPluginScope is not provided")
  }
}
