// Stand-in for the host: the editor backed by the entity store.
package fleet.frontend.editor

import andel.editor.Caret
import andel.editor.TransientEditor
import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.DocumentEntity

class DbMutableEditor(document: DocumentEntity, caret: Caret, val changeScope: ChangeScope) : TransientEditor(document, caret) {
  val dbEditor get() = this
}
