// Stand-in for the topology of hosts: one host here, the local machine with its disk.
package fleet.common.topology

import fleet.api.FsApi
import fleet.api.WatchApi

class Host(val id: String, val fs: FsApi, val watchApi: WatchApi)

object Filesystem {
  val local = Host("local", FsApi(), WatchApi())

  /** The files of the host with [hostId]; null for an unknown host. */
  fun lookup(hostId: String): FsApi? = local.fs.takeIf { hostId == local.id }
}
