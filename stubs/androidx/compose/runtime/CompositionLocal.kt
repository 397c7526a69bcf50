// Stand-in for androidx.compose.runtime's composition locals: values provided to a block, read
// with `current` inside it (composition runs synchronously on one thread here).
package androidx.compose.runtime

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.TYPE, AnnotationTarget.PROPERTY_GETTER)
annotation class Composable

private val provided = ThreadLocal.withInitial { HashMap<CompositionLocal<*>, Any?>() }

open class CompositionLocal<T>(private val defaultFactory: () -> T) {
  @Suppress("UNCHECKED_CAST")
  val current: T
    get() = provided.get().let { if (this in it) it[this] as T else defaultFactory() }
}

class ProvidableCompositionLocal<T>(defaultFactory: () -> T) : CompositionLocal<T>(defaultFactory) {
  infix fun provides(value: T): ProvidedValue<T> = ProvidedValue(this, value)
}

class ProvidedValue<T>(val compositionLocal: CompositionLocal<T>, val value: T)

fun <T> compositionLocalOf(defaultFactory: () -> T): ProvidableCompositionLocal<T> = ProvidableCompositionLocal(defaultFactory)

/** Runs [block] with [values] provided; the outer values come back afterwards. */
fun <R> R.CompositionLocalProvider(vararg values: ProvidedValue<*>, block: R.() -> Unit) {
  val locals = provided.get()
  val outer = HashMap(locals)
  values.forEach { locals[it.compositionLocal] = it.value }
  try {
    block()
  }
  finally {
    locals.clear()
    locals.putAll(outer)
  }
}
