// Stand-in for the host: the language registry, brace and folding aspects, and a document's syntax.
package fleet.frontend.lang

import andel.text.TextRange
import boringFormatter.breaker.LineBreakType
import boringFormatter.breaker.Rules
import boringFormatter.breaker.SpacerType
import boringFormatter.indenter.IndenterRulesSet
import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.workspace.document.LanguageId
import fleet.ast.WhitespaceNodeAspect
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.common.document.DocumentEntity
import fleet.frontend.editor.typing.TypingAssist
import noria.model.components.editor.EditorPasteProcessor
import noria.model.components.editor.SuggestClosing

/** What a plug-in registers for one language. */
class Language {
  var parser: ((String) -> SyntaxNode)? = null
  val aspects = mutableMapOf<IElementType, Any>()
  var whitespace = WhitespaceNodeAspect { false }
  var typingAssists = listOf<TypingAssist>()
  var lineBreakRules: Rules<LineBreakType>? = null
  var spacerRules: Rules<SpacerType>? = null
  var formatIndenter: IndenterRulesSet? = null
  var newLineIndenter: IndenterRulesSet? = null

  fun getAspectMap(id: WhitespaceNodeAspect.Id) = whitespace
}

/** A plug-in's start. */
interface Plugin {
  fun start()
}

val languages = mutableMapOf<LanguageId, Language>()
val pasteProcessors = mutableListOf<EditorPasteProcessor>()
val entityStore = ChangeScope()

fun language(id: LanguageId) = languages.getOrPut(id) { Language() }

interface SimpleBraceNodeAspect {
  val nodeType: IElementType
  val pairedNodeType: IElementType
  fun shouldSuggestClosing(syntaxNode: SyntaxNode): SuggestClosing
}

interface FoldableNodeAspect {
  fun foldableRegions(node: SyntaxNode): List<TextRange>

  /** From the end of node's child of that type to node's end; none without such a child. */
  fun rangeAfter(node: SyntaxNode, type: IElementType) =
    listOfNotNull(node.findFirstChild { it.type == type }?.let { TextRange(it.endOffset, node.endOffset) })
}

class Syntax(val astAdjusted: SyntaxNode?)

fun DocumentEntity.syntaxAtOffset(offset: Long) = language(languageId).parser?.let { Syntax(it(text.string)) }
