package fleet.language.yaml

import com.jetbrains.rhizomedb.EntityType
import fleet.frontend.editor.DbMutableEditor

/**
 * Paste post-processors for YAML documents. They run after the sequence-item adjustment, each when
 * isApplicable says so for the editor and the pasted inputs.
 */
object YamlPastePostProcessorEntity : EntityType<YamlPastePostProcessorEntity.Processor>() {
  class Processor(
    val isApplicable: (DbMutableEditor, List<String>) -> Boolean,
    val processor: (DbMutableEditor, Long) -> Unit,
  )
}
