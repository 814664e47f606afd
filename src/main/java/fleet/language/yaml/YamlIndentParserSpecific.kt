package fleet.language.yaml

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.org.jetbrains.yaml.YAMLTokenTypes

/**
 * Blank and line-break tests on YAML leaves, shared by the indenting rules and the typing assists.
 */
object YamlIndentParserSpecific {
  fun isSpace(node: SyntaxNode) = tokenTypeIsYamlWhitespace(node.type)
  fun isNewLine(node: SyntaxNode) = node.type == YAMLTokenTypes.EOL
}
