/*
 * Builds the YAML indenter rule sets with the indentingRules DSL. Most rules are shared: a broken
 * mapping after a colon, sequence items, aligned pairs inside sequence items, explicit keys,
 * hashes, arrays and scalar values. The boolean picks the colon rule: an open-ended greedy range
 * for a colon at line end, or a range covering the colon's parent. The private helpers look past
 * space siblings to find what follows a colon.
 */
package fleet.language.yaml

import boringFormatter.indenter.IndenterRulesSet
import boringFormatter.indenter.indentingRules
import fleet.com.intellij.psi.TokenType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.lang.syntax.lastLeaf
import fleet.com.jetbrains.lang.syntax.siblings
import fleet.org.jetbrains.yaml.YAMLElementType
import fleet.org.jetbrains.yaml.YAMLElementTypes
import fleet.org.jetbrains.yaml.YAMLTokenTypes

/**
 * Each set is built on first access, and the two differ only in the colon rule chosen by the flag.
 */
val YamlIndentingFormatingRulesSet by lazy { yamlIntervalIndentingRulesSet(false) }
val YamlIndentingNewLineRulesSet by lazy { yamlIntervalIndentingRulesSet(true) }

private val BROKEN_AST_RULE_EXCEPTIONS: Set<YAMLElementType?> =
  setOf(YAMLElementTypes.KEY_VALUE_PAIR, YAMLElementTypes.ANCHOR_NODE)

private fun yamlIntervalIndentingRulesSet(newLineRule: Boolean):IndenterRulesSet = indentingRules {
  rule("yaml: broken mapping and bad indent") {
    // A following mapping counts as broken unless it starts with a key-value pair or an anchor
    startsAt { type == YAMLTokenTypes.COLON && followedByMappingWith { node -> node.firstChild()?.type !in BROKEN_AST_RULE_EXCEPTIONS } }
    // The range ends after the last leaf of the following mapping's first child, so it covers only
    // that mapping's first entry.
    endsAfter { nextNonWhiteSpaceSibling()?.firstChild()?.lastLeaf() }
  }
  if (newLineRule) {
    rule("yaml: new-line-mapping") {
      // Matches "key:" with nothing or only spaces before a newline; "key: value" does not match,
      // because a non-space, non-newline sibling comes first.
      startsAt { type == YAMLTokenTypes.COLON && this.siblings(strict = true, forward = true).firstOrNull { !YamlIndentParserSpecific.isSpace(it) }.let { it == null || YamlIndentParserSpecific.isNewLine(it) } }
      endsAfter { null }
      greedy { true }
    }
  }
  else {
    rule("yaml: format-mapping") {
      startsAt { type == YAMLTokenTypes.COLON }
      endsAfter { parent() }
    }
  }
  rule("yaml: SequenceItem") {
    startsAt { type == YAMLElementTypes.SEQUENCE_ITEM }
    endsAfter { this }
  }
  rule("yaml: Non first KV-Pairs and tags inside SequenceItem") {
    // Covers pairs and tags of a mapping that sits directly in a sequence item, from this node to
    // its last sibling, and aligns them.
    startsBeforeToken { (type == YAMLElementTypes.KEY_VALUE_PAIR || type == YAMLTokenTypes.TAG) && parent()?.type == YAMLElementTypes.MAPPING && parent()?.parent()?.type == YAMLElementTypes.SEQUENCE_ITEM }
    endsAfter { siblings(strict = false, forward = true).lastOrNull() }
    setIndentType(alignment)
  }
  rule("yaml: Key") {
    startsAt {
      // Only a question mark that opens a key-value pair counts. The range ends before that pair's
      // colon, or before its last leaf if there is no colon.
      type == YAMLTokenTypes.QUESTION && (parent()?.let { it.type == YAMLElementTypes.KEY_VALUE_PAIR && it.firstChild() == this } ?: false)
    }
    endsBefore { parent()?.let { it.findFirstChild { it.type == YAMLTokenTypes.COLON } ?: it.lastLeaf() } }
    setIndentType(saveRelative)
  }
  rule("yaml: hash") {
    startsAt { type == YAMLElementTypes.HASH }
    endsBefore { lastLeaf() }
    setCollapsable(true)
  }
  rule("yaml: array") {
    startsAt { type == YAMLElementTypes.ARRAY }
    endsBefore { lastLeaf() }
  }
  rule("yaml: scalar list") {
    startsBeforeToken { type == YAMLElementTypes.SCALAR_LIST_VALUE }
    endsAfter { lastLeaf() }
    greedy { true }
    setIndentType(saveRelative)
  }
  rule("yaml: scalar text") {
    startsAt { type == YAMLElementTypes.SCALAR_TEXT_VALUE }
    endsAfter { lastLeaf() }
    setIndentType(saveRelative)
  }
}

/**
 * Gives false when there is no next non-space sibling or it is not a mapping, so the predicate
 * only ever sees a mapping.
 */
private fun SyntaxNode.followedByMappingWith(predicate: (SyntaxNode) -> Boolean): Boolean {
  return this
    .nextNonWhiteSpaceSibling()
    ?.takeIf { it.type == YAMLElementTypes.MAPPING }
    ?.let(predicate)
    ?: false
}

private fun SyntaxNode.nextNonWhiteSpaceSibling(): SyntaxNode? =
  siblings(strict = true)
    .filter { !YamlIndentParserSpecific.isSpace(it) }
    .firstOrNull()

/**
 * Counts YAML whitespace and indent tokens, and the platform's generic whitespace type.
 */
fun tokenTypeIsYamlWhitespace(tokenType: Any): Boolean =
  tokenType == YAMLTokenTypes.WHITESPACE ||
  tokenType == YAMLTokenTypes.INDENT ||
  tokenType == TokenType.WHITE_SPACE
