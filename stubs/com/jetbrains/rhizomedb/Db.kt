// Stand-in for the host: the entity store.
package com.jetbrains.rhizomedb

import com.jetbrains.rhizomedb.impl.EntityTypeProvider

abstract class EntityType<E : Any> {
  internal val entities = mutableListOf<E>()
  fun all(): List<E> = entities
}

/** Creates entities of the types that a provider has registered. */
class ChangeScope {
  private val types = mutableSetOf<EntityType<*>>()

  fun register(provider: EntityTypeProvider) {
    types += provider.getEntityTypes()
  }

  fun <E : Any> new(type: EntityType<E>, entity: E): E {
    check(type in types) { "entity type $type is not registered" }
    type.entities += entity
    return entity
  }
}
