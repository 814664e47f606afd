// Stand-in for the host: element types of syntax nodes.
package fleet.com.intellij.psi.tree

open class IElementType(private val name: String) {
  override fun toString() = name
}
