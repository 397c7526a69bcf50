// Stand-in for rhizomedb's generated-schema support: registrars that hand the database a factory
// for entity interfaces, and the runtime helpers that generated code calls.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.getOptional
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

abstract class BaseEntity(override val eid: Int, val entityClass: KClass<*>, val initialized: Boolean) : Entity {
  override fun equals(other: Any?): Boolean = other is Entity && other.eid == eid
  override fun hashCode(): Int = eid
  override fun toString(): String = "${entityClass.simpleName}($eid)"
}

interface EntityFactory {
  fun create(eid: Int, initialized: Boolean): Entity
}

interface EntityTypeProvider {
  val entityTypes: List<EntityType<*>>
}

interface SchemaRegistrar {
  fun SchemaBuilder.registerSchema(): EntityFactory
}

/** Collects what a registrar declares: the supertypes and the attributes behind properties. */
class SchemaBuilder {
  val superclasses = ArrayList<KClass<*>>()
  internal val attributes = ArrayList<Pair<String, Attribute<*, *>>>()
}

@JvmName("RTsuperclassOf")
fun SchemaBuilder.RTsuperclass(superclass: KClass<*>) {
  superclasses.add(superclass)
}

fun RTsuperclass(builder: SchemaBuilder, superclass: KClass<*>) = builder.RTsuperclass(superclass)

/** Eight schema flags as generated code passes them; only the required one (seventh) is read. */
class RTSchemaConstructor(vararg val flags: Boolean)

private val declared = ArrayList<Attribute<*, *>>()

private class PropertyAttribute(ident: String, required: Boolean) :
  Attribute<Any, Any?>(ident, false, required, false, emptySet(), null)

fun RTfindAttribute(builder: SchemaBuilder, property: KProperty<*>): Int? =
  builder.attributes.firstOrNull { it.first == property.name }?.let { declared.indexOf(it.second) }

fun RTaddPropertyToAttribute(builder: SchemaBuilder, attribute: Int, property: KProperty<*>) {
  builder.attributes.add(property.name to declared[attribute])
}

fun RTdeclareAttribute(builder: SchemaBuilder, property: KProperty<*>, ident: String, schema: RTSchemaConstructor) {
  if (RTfindAttribute(builder, property) != null) return
  val attribute = PropertyAttribute(ident, schema.flags.getOrElse(6) { false })
  declared.add(attribute)
  builder.attributes.add(property.name to attribute)
}

fun RTget(entity: Entity, attribute: Long): Any? = entity.getOptional(declared[attribute.toInt()])

/** Runs the registrar and lets the database build its entities; the last supertype is the entity's own. */
fun registerSchema(registrar: SchemaRegistrar) {
  val builder = SchemaBuilder()
  val factory = with(registrar) { builder.registerSchema() }
  val own = builder.superclasses.last()
  Db.registerSchema(own) { eid: EID -> factory.create(eid, true) }
}

fun registerEntityTypes(provider: EntityTypeProvider) = Db.registerEntityTypes(provider.entityTypes)

