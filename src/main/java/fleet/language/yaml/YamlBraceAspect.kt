/*
 * Base brace aspect for YAML: holds a token type, its partner's type and which side it is, and
 * takes both symbols from the token types' string forms.
 */
package fleet.language.yaml

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.frontend.lang.SimpleBraceNodeAspect
import noria.model.components.editor.SuggestClosing

open class YamlBraceAspect(
    override val nodeType: IElementType,
    override val pairedNodeType: IElementType,
    val isRight: Boolean
) : SimpleBraceNodeAspect {
    val symbol: String get() = nodeType.toString()
    val pairedSymbol: String get() = pairedNodeType.toString()

    /**
     * The result is Visible for every node, whatever the syntax around it.
     */
    override fun shouldSuggestClosing(syntaxNode: SyntaxNode): SuggestClosing {
        return SuggestClosing.Visible(symbol, pairedSymbol)
    }
}
