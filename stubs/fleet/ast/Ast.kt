// Stand-in for the host: the editor's syntax tree, node ranges and the whitespace aspect.
package fleet.ast

import andel.editor.TransientEditor
import andel.text.TextRange
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.frontend.lang.syntaxAtOffset

fun interface WhitespaceNodeAspect {
  fun isWhitespace(tokenType: Any): Boolean

  object Id
}

fun getActualAstAtOffset(editor: TransientEditor, offset: Long) = editor.document.syntaxAtOffset(offset)?.astAdjusted

val SyntaxNode.textRange get() = TextRange(startOffset, endOffset)
