/*
 * start fills the shared Language record for YAML (parser, aspects keyed by node type, whitespace
 * test, typing assists, line-break, spacing and two indenting rule sets), appends a YAML paste
 * processor to the global list, then registers entity types with the store.
 */
package fleet.language.yaml

import fleet.api.workspace.document.LanguageId
import fleet.ast.WhitespaceNodeAspect
import fleet.frontend.lang.Plugin
import fleet.frontend.lang.entityStore
import fleet.frontend.lang.language
import fleet.frontend.lang.pasteProcessors
import fleet.org.jetbrains.yaml.YAMLElementTypes
import fleet.org.jetbrains.yaml.parseYaml

/**
 * The plug-in's start: registers every YAML part with the host under the language id "yaml".
 */
object YamlPlugin : Plugin {
  val YAML = LanguageId("yaml")

  override fun start() {
    with(language(YAML)) {
      parser = ::parseYaml
      listOf(LBrace, RBrace, LBracket, RBracket).forEach { aspects[it.nodeType] = it }
      aspects[YAMLElementTypes.DOCUMENT] = YamlDocument
      whitespace = WhitespaceNodeAspect(::tokenTypeIsYamlWhitespace)
      typingAssists = yamlTypingAssists
      lineBreakRules = yamlLineBreakRuleSet
      spacerRules = yamlSpacerRuleSet
      formatIndenter = YamlIndentingFormatingRulesSet
      newLineIndenter = YamlIndentingNewLineRulesSet
    }
    pasteProcessors += yamlPasteProcessor(YAML)
    // The store's new rejects any entity type that no registered provider lists, so this must run
    // before entities are created.
    entityStore.register(YamlEditorPasteProcessorEntityTypeProvider)
  }
}
