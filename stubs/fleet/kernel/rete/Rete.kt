// Stand-in for the kernel's incremental queries: a query is evaluated again after every change
// and emits only when its result differs.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.Db
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map

class Query<T>(val values: Flow<T>)

class Match<T>(val value: T)

fun <T> query(read: () -> T): Query<T> = Query(Db.version.map { read() }.distinctUntilChanged())

fun <T : Any> queryNotNull(read: () -> T?): Query<T> = Query(query(read).values.filterNotNull())

fun <T> Query<T>.asValuesFlow(): Flow<T> = values

fun <T> Query<T>.matchesFlow(): Flow<Match<T>> = values.map { Match(it) }

suspend fun <T> Flow<Match<T>>.collectMatches(body: suspend (T) -> Unit) = collect { body(it.value) }

/** Runs [body] for each result; a newer result cancels the work for the older one. */
suspend fun <T> Query<T>.collect(body: suspend (T) -> Unit) = values.collectLatest { body(it) }
