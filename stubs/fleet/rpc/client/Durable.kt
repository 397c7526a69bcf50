// Stand-in for the RPC client's durable calls: there is no remote connection to lose here, so the
// body runs once, as is.
package fleet.rpc.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> durable(body: suspend CoroutineScope.() -> T): T = coroutineScope { body() }
