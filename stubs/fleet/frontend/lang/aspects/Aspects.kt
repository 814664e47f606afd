// Stand-in for the host: aspect lookup by document.
package fleet.frontend.lang.aspects

import fleet.ast.WhitespaceNodeAspect
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.leafLeft
import fleet.common.document.DocumentEntity
import fleet.frontend.lang.language

fun getNodeAspectProvider(document: DocumentEntity) = language(document.languageId)

fun leafLeftSkipWhitespaces(node: SyntaxNode, whitespace: WhitespaceNodeAspect) =
  generateSequence(node.leafLeft()) { it.leafLeft() }.firstOrNull { !whitespace.isWhitespace(it.type) }
