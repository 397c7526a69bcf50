package fleet.frontend

import fleet.kernel.plugins.PluginScope

/**
 * Default dispose action that ignores the scope, for callers with nothing to release.
 */
private object EmptyDisposeAction : (PluginScope) -> Unit {
  override fun invoke(scope: PluginScope) {
    // Nothing to dispose by default.
  }
}
