// Stand-in for the dock's usage statistics API kinds.
package fleet.dock.connectors.fus

enum class FusApiKind { Main }
