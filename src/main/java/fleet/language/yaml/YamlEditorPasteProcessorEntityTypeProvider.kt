/*
 * Exposes YamlPastePostProcessorEntity as the one entity type this provider registers.
 */
package fleet.language.yaml

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object YamlEditorPasteProcessorEntityTypeProvider : EntityTypeProvider {
    override fun getEntityTypes(): List<EntityType<*>> = listOf(YamlPastePostProcessorEntity)
}
