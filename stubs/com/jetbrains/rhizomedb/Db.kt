// Stand-in for the rhizomedb entity database: one in-memory database per process, holding each
// entity as an eid with attribute values, with refs, cascades, unique checks and retract callbacks.
package com.jetbrains.rhizomedb

import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.KSerializer
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

/**
 * Keeps every entity in one process-wide persistent map from eid to a factory plus attribute
 * values, and each write replaces that map as a whole. Writes go through the ChangeScope that
 * transaction puts in a thread-local for the block. A throw restores the earlier map and next eid,
 * while an outermost block that returns bumps version. Deleting gathers cascades both ways, runs
 * onRetract before removal, clears refs to the removed eids, then runs the afterRetract callbacks.
 */
typealias EID = Int

interface Entity {
  val eid: EID
}

enum class Indexing { NOT_INDEXED, INDEXED, UNIQUE }

enum class RefFlags { CASCADE_DELETE, CASCADE_DELETE_BY, UNIQUE }

/**
 * An entity that wants to act when it is deleted: [onRetract] runs while it still exists, the
 * returned callback after it is gone, in the same change.
 */
interface RetractableEntity : Entity {
  fun onRetract(): Callback

  fun interface Callback {
    fun ChangeScope.afterRetract()
  }
}

abstract class Attribute<E, T>(
  val ident: String,
  val isRef: Boolean,
  val required: Boolean,
  val unique: Boolean,
  val flags: Set<RefFlags>,
  val serializer: KSerializer<T>?,
)

/**
 * Declares attributes; the companion of an entity interface. [EntityType] adds a factory.
 */
open class Mixin<E : Any>(val kClass: KClass<E>, vararg val mixins: Mixin<*>) {
  inner class Required<T>(ident: String, isRef: Boolean, unique: Boolean, flags: Set<RefFlags>, serializer: KSerializer<T>?) :
    Attribute<E, T>("${kClass.simpleName}/$ident", isRef, true, unique, flags, serializer) {
    operator fun getValue(thisRef: Entity, property: KProperty<*>): T = thisRef.getRequired(this)
  }

  inner class Optional<T>(ident: String, isRef: Boolean, unique: Boolean, flags: Set<RefFlags>, serializer: KSerializer<T>?) :
    Attribute<E, T>("${kClass.simpleName}/$ident", isRef, false, unique, flags, serializer) {
    operator fun getValue(thisRef: Entity, property: KProperty<*>): T? = thisRef.getOptional(this)
  }

  fun <T> requiredValue(name: String, serializer: KSerializer<T>? = null, indexing: Indexing = Indexing.NOT_INDEXED): Required<T> =
    Required(name, false, indexing == Indexing.UNIQUE, emptySet(), serializer)

  fun <T> optionalValue(name: String, serializer: KSerializer<T>? = null, indexing: Indexing = Indexing.NOT_INDEXED): Optional<T> =
    Optional(name, false, indexing == Indexing.UNIQUE, emptySet(), serializer)

  fun <T> requiredTransient(name: String, indexing: Indexing = Indexing.NOT_INDEXED): Required<T> =
    Required(name, false, indexing == Indexing.UNIQUE, emptySet(), null)

  fun <T> optionalTransient(name: String, indexing: Indexing = Indexing.NOT_INDEXED): Optional<T> =
    Optional(name, false, indexing == Indexing.UNIQUE, emptySet(), null)

  fun <T : Entity> requiredRef(name: String, vararg flags: RefFlags): Required<T> =
    Required(name, true, RefFlags.UNIQUE in flags, flags.toSet(), null)

  fun <T : Entity> optionalRef(name: String, vararg flags: RefFlags): Optional<T> =
    Optional(name, true, RefFlags.UNIQUE in flags, flags.toSet(), null)

  /** The factory for entities of this kind: the registered schema's one for generated impls. */
  internal open val factory: ((EID) -> Entity)?
    get() = Db.schemaFactories[kClass]

  @Suppress("UNCHECKED_CAST")
  fun all(): List<E> = Db.allEntities().filter { kClass.java.isInstance(it) } as List<E>

  fun single(): E = all().single()

  fun singleOrNull(): E? = all().singleOrNull()

  @Suppress("UNCHECKED_CAST")
  fun byEID(eid: EID): E? = entity(eid)?.takeIf { kClass.java.isInstance(it) } as E?

  fun new(init: E.(E) -> Unit = {}): E = requireChangeScope { new(this@Mixin, init) }
}

open class EntityType<E : Entity>(kClass: KClass<E>, private val constructor: (EID) -> E, vararg mixins: Mixin<*>) :
  Mixin<E>(kClass, *mixins) {
  override val factory: ((EID) -> Entity) get() = constructor
}

/**
 * The write side of the database; given to [change] blocks. Writes outside one throw.
 */
interface ChangeScope {
  fun <E : Any> new(type: Mixin<E>, init: E.(E) -> Unit = {}): E = Db.newEntity(type, init)

  @Suppress("INAPPLICABLE_JVM_NAME")
  @JvmName("setAttr")
  operator fun <T> Entity.set(attr: Attribute<*, T>, value: T?) = Db.write(this, attr, value)

  fun <T> set(entity: Entity, attr: Attribute<*, T>, value: T?) = Db.write(entity, attr, value)

  fun delete(entity: Entity) = Db.delete(entity)

  @Suppress("INAPPLICABLE_JVM_NAME")
  @JvmName("deleteThis")
  fun Entity.delete() = Db.delete(this)
}

/** The database itself: a persistent map swapped as a whole, so a failed change rolls back. */
object Db {
  private class Stored(val factory: (EID) -> Entity, val values: PersistentMap<Attribute<*, *>, Any>)

  @Volatile
  private var state: PersistentMap<EID, Stored> = persistentMapOf()
  private var nextEid = 1
  private val currentChange = ThreadLocal<ChangeScope?>()
  internal val schemaFactories = HashMap<KClass<*>, (EID) -> Entity>()
  val entityTypes = LinkedHashSet<Mixin<*>>()
  private val _version = MutableStateFlow(0L)

  /** Bumped after every committed change; queries are evaluated again on each bump. */
  val version: StateFlow<Long> get() = _version

  fun allEntities(): List<Entity> = state.map { (eid, stored) -> stored.factory(eid) }

  fun entity(eid: EID): Entity? = state[eid]?.factory?.invoke(eid)

  fun exists(eid: EID): Boolean = state.containsKey(eid)

  fun valueOf(eid: EID, attr: Attribute<*, *>): Any? = state[eid]?.values?.get(attr)

  fun currentChangeScope(): ChangeScope? = currentChange.get()

  /** Runs [body] as one transaction: all of it lands, or (on a throw) none of it. */
  fun <T> transaction(scope: ChangeScope, body: ChangeScope.() -> T): T = synchronized(this) {
    val outer = currentChange.get()
    if (outer != null) return outer.body()
    val before = state
    val eidBefore = nextEid
    currentChange.set(scope)
    try {
      val result = scope.body()
      _version.value = _version.value + 1
      result
    }
    catch (e: Throwable) {
      state = before
      nextEid = eidBefore
      throw e
    }
    finally {
      currentChange.set(null)
    }
  }

  internal fun <E : Any> newEntity(type: Mixin<E>, init: E.(E) -> Unit): E {
    checkWrite()
    val factory = type.factory ?: error("no schema registered for ${type.kClass}")
    val eid = nextEid++
    state = state.put(eid, Stored(factory, persistentMapOf()))
    @Suppress("UNCHECKED_CAST")
    val entity = factory(eid) as E
    entity.init(entity)
    return entity
  }

  internal fun write(entity: Entity, attr: Attribute<*, *>, value: Any?) {
    checkWrite()
    val stored = state[entity.eid] ?: error("$entity does not exist")
    if (value == null) {
      state = state.put(entity.eid, Stored(stored.factory, stored.values.remove(attr)))
      return
    }
    if (attr.unique) {
      val other = state.entries.firstOrNull { (eid, s) -> eid != entity.eid && s.values[attr] == value }
      require(other == null) { "unique attribute ${attr.ident} already holds $value on entity ${other?.key}" }
    }
    state = state.put(entity.eid, Stored(stored.factory, stored.values.put(attr, value)))
  }

  internal fun delete(entity: Entity) {
    checkWrite()
    if (!exists(entity.eid)) return
    val callbacks = ArrayList<RetractableEntity.Callback>()
    val toDelete = LinkedHashSet<EID>()
    collectCascade(entity.eid, toDelete)
    for (eid in toDelete) {
      (entity(eid) as? RetractableEntity)?.let { callbacks.add(it.onRetract()) }
    }
    for (eid in toDelete) state = state.remove(eid)
    // Refs that pointed at a deleted entity are retracted.
    state.forEach { (eid, stored) ->
      val dangling = stored.values.filter { (attr, v) -> attr.isRef && v is Entity && v.eid in toDelete }.keys
      if (dangling.isNotEmpty()) {
        state = state.put(eid, Stored(stored.factory, dangling.fold(stored.values) { acc, a -> acc.remove(a) }))
      }
    }
    val scope = currentChange.get()!!
    callbacks.forEach { with(it) { scope.afterRetract() } }
  }

  private fun collectCascade(eid: EID, acc: MutableSet<EID>) {
    if (!acc.add(eid)) return
    val stored = state[eid] ?: return
    // CASCADE_DELETE: deleting the owner deletes what it refers to.
    stored.values.forEach { (attr, v) ->
      if (attr.isRef && RefFlags.CASCADE_DELETE in attr.flags && v is Entity) collectCascade(v.eid, acc)
    }
    // CASCADE_DELETE_BY: deleting the referenced entity deletes its referrers.
    state.forEach { (other, s) ->
      if (s.values.any { (attr, v) -> attr.isRef && RefFlags.CASCADE_DELETE_BY in attr.flags && v is Entity && v.eid == eid }) {
        collectCascade(other, acc)
      }
    }
  }

  private fun checkWrite() {
    checkNotNull(currentChange.get()) { "database writes happen only inside a change" }
  }

  fun entitiesWith(attr: Attribute<*, *>, value: Any?): List<Entity> =
    state.filter { (_, s) -> s.values[attr] == value }.map { (eid, s) -> s.factory(eid) }

  fun registerEntityTypes(types: List<Mixin<*>>) {
    entityTypes.addAll(types)
  }

  fun registerSchema(kClass: KClass<*>, factory: (EID) -> Entity) {
    schemaFactories[kClass] = factory
  }

  /** Empties the database; for a fresh start in the same process. */
  fun reset() = synchronized(this) {
    state = persistentMapOf()
    _version.value = _version.value + 1
  }
}

@Suppress("UNCHECKED_CAST")
fun <T> Entity.getRequired(attr: Attribute<*, T>): T =
  (Db.valueOf(eid, attr) ?: error("$this has no value for ${attr.ident}")) as T

@Suppress("UNCHECKED_CAST")
fun <T> Entity.getOptional(attr: Attribute<*, T>): T? = Db.valueOf(eid, attr) as T?

fun Entity.exists(): Boolean = Db.exists(eid)

fun <E : Entity> takeIfExists(entity: E): E? = entity.takeIf { it.exists() }

fun entity(eid: EID): Entity? = Db.entity(eid)

@Suppress("UNCHECKED_CAST")
fun <E, T> entities(attr: Attribute<E, T>, value: T): Set<E> = Db.entitiesWith(attr, value).toSet() as Set<E>

fun <E, T> entity(attr: Attribute<E, T>, value: T): E? = entities(attr, value).singleOrNull()

@JvmName("entityOf")
fun <E, T> Attribute<E, T>.entity(value: T): E? = entity(this, value)

fun <E, T> entityOnNonUniqueAttribute(attr: Attribute<E, T>, value: T): E? = entities(attr, value).firstOrNull()

@JvmName("entityOnNonUniqueAttributeOf")
fun <E, T> Attribute<E, T>.entityOnNonUniqueAttribute(value: T): E? = entityOnNonUniqueAttribute(this, value)

/** Runs [body] in the change that is running on this thread; throws outside of one. */
fun <T> requireChangeScope(body: ChangeScope.() -> T): T =
  (Db.currentChangeScope() ?: error("no change is running")).body()
