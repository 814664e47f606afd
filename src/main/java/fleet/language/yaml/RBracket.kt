/*
 * Declares the closing bracket as a right-side YAML brace whose partner is the opening bracket.
 */
package fleet.language.yaml

import fleet.org.jetbrains.yaml.YAMLTokenTypes

object RBracket :
    YamlBraceAspect(YAMLTokenTypes.RBRACKET, YAMLTokenTypes.LBRACKET, isRight = true)
