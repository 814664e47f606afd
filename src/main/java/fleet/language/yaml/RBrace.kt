/*
 * Declares the closing brace as a right-side YAML brace whose partner is the opening brace.
 */
package fleet.language.yaml

import fleet.org.jetbrains.yaml.YAMLTokenTypes

object RBrace :
    YamlBraceAspect(YAMLTokenTypes.RBRACE, YAMLTokenTypes.LBRACE, isRight = true)
