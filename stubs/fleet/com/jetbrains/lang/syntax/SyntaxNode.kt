// Stand-in for the host: the syntax tree and its walks.
package fleet.com.jetbrains.lang.syntax

import fleet.com.intellij.psi.tree.IElementType

class SyntaxNode(
  val type: IElementType,
  val startOffset: Long,
  val endOffset: Long,
  private val source: CharSequence,
  val childList: List<SyntaxNode> = emptyList(),
) {
  private var parent: SyntaxNode? = null
  private var index = 0

  init {
    childList.forEachIndexed { i, child -> child.parent = this; child.index = i }
  }

  val text: CharSequence get() = source.subSequence(startOffset.toInt(), endOffset.toInt())
  fun parent() = parent
  fun firstChild() = childList.firstOrNull()
  fun root(): SyntaxNode = parent?.root() ?: this
  fun sibling(forward: Boolean) = parent?.childList?.getOrNull(index + if (forward) 1 else -1)
}

fun SyntaxNode.children() = childList
fun SyntaxNode.walk(): Sequence<SyntaxNode> = sequenceOf(this) + childList.asSequence().flatMap { it.walk() }
fun SyntaxNode.findFirstChild(predicate: (SyntaxNode) -> Boolean) = childList.firstOrNull(predicate)
fun SyntaxNode.firstLeaf(): SyntaxNode = firstChild()?.firstLeaf() ?: this
fun SyntaxNode.lastLeaf(): SyntaxNode = childList.lastOrNull()?.lastLeaf() ?: this
fun SyntaxNode.leafLeft(): SyntaxNode? = sibling(false)?.lastLeaf() ?: parent()?.leafLeft()
fun SyntaxNode.leafRight(): SyntaxNode? = sibling(true)?.firstLeaf() ?: parent()?.leafRight()

/** Root first, down to the innermost node whose range holds offset, its end included. */
fun SyntaxNode.descendantsByOffset(offset: Long) =
  generateSequence(this) { it.childList.firstOrNull { c -> offset in c.startOffset..c.endOffset } }

fun SyntaxNode.leafByOffset(offset: Long): SyntaxNode? =
  if (childList.isEmpty()) takeIf { offset in startOffset until endOffset }
  else childList.firstOrNull { offset in it.startOffset until it.endOffset }?.leafByOffset(offset)

private fun SyntaxNode.steps(strict: Boolean, step: (SyntaxNode) -> SyntaxNode?) =
  generateSequence(if (strict) step(this) else this, step)

fun SyntaxNode.sequenceLeft(strict: Boolean = false) = steps(strict) { it.leafLeft() }
fun SyntaxNode.sequenceRight(strict: Boolean = false) = steps(strict) { it.leafRight() }
fun SyntaxNode.siblings(forward: Boolean = true, strict: Boolean = false) = steps(strict) { it.sibling(forward) }
