// Stand-in for the host: a document, its language, and edits that its carets follow.
package fleet.common.document

import andel.editor.Caret
import andel.operation.Operation
import andel.text.Text
import fleet.api.workspace.document.LanguageId

class DocumentEntity(var text: Text, val languageId: LanguageId) {
  val carets = mutableListOf<Caret>()

  /** Applies the edits from the last offset back. */
  fun edit(operation: Operation) {
    for (e in operation.edits.sortedByDescending { it.offset }) {
      val end = e.offset + e.deleted.length
      text = Text(text.string.replaceRange(e.offset.toInt(), end.toInt(), e.inserted))
      for (caret in carets) {
        if (caret.offset >= end) caret.offset += e.inserted.length - e.deleted.length
        else if (caret.offset > e.offset) caret.offset = e.offset
      }
    }
  }
}

fun DocumentEntity.getLanguageId() = languageId
