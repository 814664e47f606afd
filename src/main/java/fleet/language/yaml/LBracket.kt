/*
 * Declares the opening bracket as a left-side YAML brace whose partner is the closing bracket.
 */
package fleet.language.yaml

import fleet.org.jetbrains.yaml.YAMLTokenTypes

object LBracket :
    YamlBraceAspect(YAMLTokenTypes.LBRACKET, YAMLTokenTypes.RBRACKET, isRight = false)
