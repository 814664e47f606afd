/*
 * Builds lazily two YAML formatting rule sets, each rule a name, an action and a predicate over
 * the left and right neighbours. Line-break rules keep a quoted or plain scalar on the same line
 * as its colon; spacer rules set zero or one space around colons and after sequence markers.
 */
package fleet.language.yaml

import boringFormatter.breaker.LineBreakType
import boringFormatter.breaker.SpacerType
import boringFormatter.breaker.lineBreakRules
import boringFormatter.breaker.spacerRules
import fleet.com.jetbrains.lang.syntax.sequenceRight
import fleet.org.jetbrains.yaml.YAMLElementTypes
import fleet.org.jetbrains.yaml.YAMLTokenTypes

internal val yamlLineBreakRuleSet by lazy {
  lineBreakRules {
    rule(
      "no-break-between-colon-and-scalar-quoted-string",
      LineBreakType.remove,
    ) {
      on { L, R -> (L.type == YAMLTokenTypes.COLON && R.type == YAMLElementTypes.SCALAR_QUOTED_STRING) }
    }
    rule(
      "no-break-between-colon-and-scalar-string",
      LineBreakType.remove,
    ) {
      on { L, R -> (L.type == YAMLTokenTypes.COLON && R.type == YAMLElementTypes.SCALAR_PLAIN_VALUE) }
    }
  }
}

internal val yamlSpacerRuleSet by lazy {
  spacerRules {
    // With the EOL check in the next rule, "key: v" gets one space while a line-ending "key:" gets
    // none.
    rule("space-after-colon | unless followed by EOL", SpacerType.One) {
      on { L, R -> L.type == YAMLTokenTypes.COLON && R.type != YAMLTokenTypes.EOL }
    }
    rule("no space-after-colon | when followed by EOL", SpacerType.Zero) {
      on { L, R -> L.type == YAMLTokenTypes.COLON && R.type == YAMLTokenTypes.EOL }
    }
    rule("no-space-before-colon", SpacerType.Zero) {
      on { _, R -> R.type == YAMLTokenTypes.COLON }
    }
    rule("after empty sequence marker", SpacerType.Zero) {
      on { L, _ ->
        if (L.type == YAMLTokenTypes.SEQUENCE_MARKER) {
          // Skips whitespace in what sequenceRight(true) yields; EOL first means an empty item
          // like a lone "-". With nothing found, r is null and this gives false.
          val r = L.sequenceRight(true).filter { it.type != YAMLTokenTypes.WHITESPACE }.firstOrNull()
          r?.type == YAMLTokenTypes.EOL
        } else {
          false
        }
      }
    }
    rule("after sequence marker - one space", SpacerType.One) {
      on { L, _ ->
        if (L.type == YAMLTokenTypes.SEQUENCE_MARKER) {
          // This is the negation of the test above, so with nothing found (null) this rule
          // applies.
          val r = L.sequenceRight(true).filter { it.type != YAMLTokenTypes.WHITESPACE }.firstOrNull()
          r?.type != YAMLTokenTypes.EOL
        }
        else {
          false
        }
      }
    }
  }
}
