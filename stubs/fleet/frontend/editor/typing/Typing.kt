// Stand-in for the host: the typing-assist builder and the key dispatch.
package fleet.frontend.editor.typing

import andel.editor.Caret
import andel.editor.TransientEditor
import andel.editor.deleteBeforeCaret
import andel.editor.replaceSelection

enum class Key { Enter, Backspace, Typed }

class TypingAssist(val key: Key, val name: String) {
  var selectionFilter: (Caret) -> Boolean = { true }
  val onlyCaret: (Caret) -> Boolean = { it.selectionStart == null }
  val stopPropagation = true
  val continuePropagation = false
  var body: TransientEditor.(Char) -> Boolean = { continuePropagation }

  /** The handler gets the typed character and says whether the key is handled. */
  fun handler(handler: TransientEditor.(Char) -> Boolean) {
    body = handler
  }
}

class TypingAssistsBuilder {
  val assists = mutableListOf<TypingAssist>()

  fun enter(name: String, block: TypingAssist.() -> Unit) = add(Key.Enter, name, block)
  fun backspace(name: String, block: TypingAssist.() -> Unit) = add(Key.Backspace, name, block)
  fun typed(name: String, block: TypingAssist.() -> Unit) = add(Key.Typed, name, block)

  private fun add(key: Key, name: String, block: TypingAssist.() -> Unit) {
    assists += TypingAssist(key, name).apply(block)
  }
}

fun assists(block: TypingAssistsBuilder.() -> Unit): List<TypingAssist> = TypingAssistsBuilder().apply(block).assists

/** Runs the key's assists in order until one handles it, else does the plain key. '\b' is Backspace. */
fun TransientEditor.press(assists: List<TypingAssist>, char: Char) {
  val key = when (char) {
    '\n' -> Key.Enter
    '\b' -> Key.Backspace
    else -> Key.Typed
  }
  if (assists.none { it.key == key && it.selectionFilter(currentCaret) && it.body(this, char) }) {
    if (key == Key.Backspace) deleteBeforeCaret(minOf(1, currentCaret.offset)) else replaceSelection("$char")
  }
}
