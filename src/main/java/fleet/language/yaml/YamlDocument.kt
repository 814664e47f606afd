/*
 * Gives fold regions for a YAML document node by passing the node and the document-marker token
 * type to rangeAfter.
 */
package fleet.language.yaml

import andel.text.TextRange
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.frontend.lang.FoldableNodeAspect
import fleet.org.jetbrains.yaml.YAMLTokenTypes

object YamlDocument : FoldableNodeAspect {
    override fun foldableRegions(node: SyntaxNode): List<TextRange> {
        return rangeAfter(node, YAMLTokenTypes.DOCUMENT_MARKER)
    }
}
