// Stand-in for the host: the formatter's line-break and spacing rules, and their engine.
package boringFormatter.breaker

import andel.operation.Operation
import andel.operation.replaceAt
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.walk

enum class LineBreakType { remove }

enum class SpacerType(val blanks: String) { One(" "), Zero("") }

class Rule<T>(val name: String, val type: T) {
  var test: (SyntaxNode, SyntaxNode) -> Boolean = { _, _ -> false }

  fun on(test: (SyntaxNode, SyntaxNode) -> Boolean) {
    this.test = test
  }
}

class Rules<T> {
  val rules = mutableListOf<Rule<T>>()

  fun rule(name: String, type: T, block: Rule<T>.() -> Unit) {
    rules += Rule(name, type).apply(block)
  }
}

fun lineBreakRules(block: Rules<LineBreakType>.() -> Unit) = Rules<LineBreakType>().apply(block)
fun spacerRules(block: Rules<SpacerType>.() -> Unit) = Rules<SpacerType>().apply(block)

/**
 * For two neighbouring leaves that are not blank, the left one not ending a line, the first rule
 * that matches some L (the left leaf or an ancestor ending with it) and R (the right leaf or an
 * ancestor starting with it) gives what replaces the text between them; null keeps it.
 */
private fun <T> Rules<T>.edits(root: SyntaxNode, blank: (CharSequence) -> Boolean, replacement: (T, String) -> String?): List<Operation> {
  val text = root.text.toString()
  val leaves = root.walk().filter { it.childList.isEmpty() && !blank(it.text) }.toList()
  return leaves.zipWithNext().filter { !it.first.text.endsWith("\n") }.mapNotNull { (l, r) ->
    val ls = generateSequence(l) { it.parent() }.takeWhile { it.endOffset == l.endOffset }
    val rs = generateSequence(r) { it.parent() }.takeWhile { it.startOffset == r.startOffset }
    val old = text.substring(l.endOffset.toInt(), r.startOffset.toInt())
    rules.firstOrNull { rule -> ls.any { a -> rs.any { b -> rule.test(a, b) } } }
      ?.let { replacement(it.type, old) }
      ?.let { replaceAt(l.endOffset, old, it) }
  }
}

/** A remove joins the two lines. */
fun Rules<LineBreakType>.lineBreakEdits(root: SyntaxNode) =
  edits(root, { it.isBlank() }) { _, old -> if ('\n' in old) " " else null }

/** Sets the blanks between the leaves of one line; a line break counts as a leaf. */
fun Rules<SpacerType>.spacingEdits(root: SyntaxNode) =
  edits(root, { it.isBlank() && '\n' !in it }) { type, _ -> type.blanks }
