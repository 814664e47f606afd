// Stand-in for the host: the editor, its caret and caret edits.
package andel.editor

import andel.operation.Operation
import fleet.common.document.DocumentEntity

/** A selection runs from selectionStart to the caret's offset. */
class Caret(var offset: Long, var selectionStart: Long? = null)

open class TransientEditor(val document: DocumentEntity, val currentCaret: Caret) {
  init {
    document.carets += currentCaret
  }
}

typealias MutableEditor = TransientEditor

val MutableEditor.primaryCaret get() = currentCaret

fun TransientEditor.insertBeforeCaret(text: String) =
  document.edit(Operation.insertAt(currentCaret.offset, text, document.text.charCount))

fun TransientEditor.deleteBeforeCaret(count: Long) = document.edit(
  Operation.deleteAt(currentCaret.offset - count, document.text.string.substring((currentCaret.offset - count).toInt(), currentCaret.offset.toInt()), document.text.charCount)
)

fun TransientEditor.replaceSelection(text: String) {
  currentCaret.selectionStart?.let { deleteBeforeCaret(currentCaret.offset - it) }
  currentCaret.selectionStart = null
  insertBeforeCaret(text)
}
