// Stand-in for the dock's window skeleton: the placeholder a window shows before its frontend is up.
package fleet.dock.connectors

class Skeleton
