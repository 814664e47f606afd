// Stand-in for the host: text operations, each stated against the same text.
package andel.operation

class Operation(val edits: List<Edit>) {
  class Edit(val offset: Long, val deleted: String, val inserted: String)

  companion object {
    fun insertAt(relativeOffset: Long, contents: String, oldLength: Long) = Operation(listOf(Edit(relativeOffset, "", contents)))
    fun deleteAt(relativeOffset: Long, contents: String, oldLength: Long) = Operation(listOf(Edit(relativeOffset, contents, "")))
  }
}

/**
 * Only joins the edits, all read against one text; andel's composeAll applies each operation to
 * the previous one's result.
 */
fun composeAll(operations: List<Operation>) = Operation(operations.flatMap { it.edits })

fun replaceAt(offset: Long, old: String, new: String) = Operation(listOf(Operation.Edit(offset, old, new)))
