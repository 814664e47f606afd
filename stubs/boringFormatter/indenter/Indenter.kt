// Stand-in for the host: indenting rules, and the plain interval model that gives a line's indent.
package boringFormatter.indenter

import andel.operation.Operation
import andel.operation.replaceAt
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.walk

enum class IndentType { Normal, Alignment, SaveRelative }

/** A matching node opens an interval up to the end node; a null end means the end of its parent. */
class IndentRule(val name: String) {
  val alignment = IndentType.Alignment
  val saveRelative = IndentType.SaveRelative
  internal var starts: SyntaxNode.() -> Boolean = { false }
  internal var startBefore = false
  internal var ends: SyntaxNode.() -> SyntaxNode? = { null }
  internal var endBefore = false
  internal var greedyTest: SyntaxNode.() -> Boolean = { false }
  internal var kind = IndentType.Normal
  var collapse = false

  fun startsAt(test: SyntaxNode.() -> Boolean) { starts = test }
  fun startsBeforeToken(test: SyntaxNode.() -> Boolean) { starts = test; startBefore = true }
  fun endsAfter(end: SyntaxNode.() -> SyntaxNode?) { ends = end }
  fun endsBefore(end: SyntaxNode.() -> SyntaxNode?) { ends = end; endBefore = true }
  fun greedy(test: SyntaxNode.() -> Boolean) { greedyTest = test }
  fun setIndentType(type: IndentType) { kind = type }
  fun setCollapsable(collapsable: Boolean) { collapse = collapsable }
}

class IndenterRulesSet {
  val rules = mutableListOf<IndentRule>()

  fun rule(name: String, block: IndentRule.() -> Unit) {
    rules += IndentRule(name).apply(block)
  }
}

fun indentingRules(block: IndenterRulesSet.() -> Unit) = IndenterRulesSet().apply(block)

/** What a rule opens at node: start < p < end holds p, and p == end too when greedy. */
class Interval(val node: SyntaxNode, val rule: IndentRule, val start: Long, val end: Long, val greedy: Boolean)

fun IndenterRulesSet.intervals(root: SyntaxNode) = root.walk().flatMap { node ->
  rules.filter { it.starts(node) }.map { rule ->
    val end = rule.ends(node)?.let { if (rule.endBefore) it.startOffset else it.endOffset } ?: (node.parent() ?: node).endOffset
    Interval(node, rule, node.startOffset - if (rule.startBefore) 1 else 0, end, rule.greedyTest(node))
  }
}.toList()

/**
 * The indent of line number [line] whose first character is at p, from the innermost interval that
 * holds p and starts on an earlier line; null keeps the line as it is. indentOf gives an earlier
 * line's indent.
 */
fun List<Interval>.indentAt(text: CharSequence, p: Long, line: Int, indentOf: (Int) -> Int): Int? {
  fun lineOf(node: SyntaxNode) = text.take(node.startOffset.toInt()).count { it == '\n' }
  val (node, rule) = filter { it.start < p && (p < it.end || p == it.end && it.greedy) && lineOf(it.node) < line }
    .sortedBy { it.start }.lastOrNull()?.let { it.node to it.rule } ?: return 0
  val lineStart = text.lastIndexOf('\n', node.startOffset.toInt() - 1) + 1
  return when (rule.kind) {
    IndentType.SaveRelative -> null
    IndentType.Alignment -> indentOf(lineOf(node)) + text.subSequence(lineStart, node.startOffset.toInt()).trimStart().length
    IndentType.Normal -> indentOf(lineOf(node)) + 2
  }
}

/** Re-indents each line, top down, from the lines above as re-indented; blank lines stay. */
fun IndenterRulesSet.reindentEdits(root: SyntaxNode): List<Operation> {
  val lines = root.text.split('\n')
  val intervals = intervals(root)
  val indents = IntArray(lines.size)
  val edits = mutableListOf<Operation>()
  var from = 0L
  lines.forEachIndexed { n, line ->
    val old = line.takeWhile { it == ' ' }.length
    indents[n] = if (line.isBlank()) old else intervals.indentAt(root.text, from + old, n) { indents[it] } ?: old
    if (indents[n] != old) edits += replaceAt(from, " ".repeat(old), " ".repeat(indents[n]))
    from += line.length + 1
  }
  return edits
}
