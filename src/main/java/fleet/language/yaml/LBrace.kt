/*
 * Declares the opening brace as a left-side YAML brace whose partner is the closing brace.
 */
package fleet.language.yaml

import fleet.org.jetbrains.yaml.YAMLTokenTypes

object LBrace :
    YamlBraceAspect(YAMLTokenTypes.LBRACE, YAMLTokenTypes.RBRACE, isRight = false)
