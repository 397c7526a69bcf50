/*
 * Wraps storeCurrentLayout as a no-argument callable bound to one LocalStorage.
 */
package fleet.frontend.layout.recovery

import fleet.dock.api.LocalStorage

private class StoreCurrentLayoutAction(private val localStorage: LocalStorage) : () -> Unit {
  override fun invoke() {
    storeCurrentLayout(localStorage = localStorage)
  }
}
