package fleet.language.yaml

import fleet.frontend.act
import org.junit.Assert.assertEquals
import org.junit.Test

class YamlPluginTest {
  private fun check(expected: String, action: String, content: String, arg: String? = null, name: String = "t.yaml") =
    assertEquals(expected, act(action, name, content, arg))

  @Test
  fun enterContinuesAList() {
    check("- a\n- <caret>", "enter", "- a<caret>")
    check("  - a\n  - <caret>", "enter", "  - a<caret>")
  }

  @Test
  fun enterInSequenceBranches() {
    check("items:\n  - <caret>\n  - a", "enter", "items:<caret>\n  - a")
    check("- a \n- <caret>", "enter", "- a <caret>")
    check("key: value\n<caret>", "enter", "key: value<caret>")
  }

  @Test
  fun enterIndentsByTheNewLineRules() {
    check("key:\n  <caret>", "enter", "key:<caret>")
    check("a:\n  b: 1\n  <caret>", "enter", "a:\n  b: 1<caret>")
  }

  @Test
  fun enterBetweenBraces() = check("a: {\n  <caret>\n}", "enter", "a: {<caret>}")

  @Test
  fun backspaceDropsAnEmptyItem() {
    check("  <caret>", "backspace", "  - <caret>")
    check("- <caret>", "backspace", "-  <caret>")
  }

  @Test
  fun typingPairsAndWraps() {
    check("a: {<caret>}", "type", "a: <caret>", "{")
    check("a: '<caret>'", "type", "a: <caret>", "'")
    check("a: [b]<caret>", "type", "a: <selection>b<caret>", "[")
  }

  @Test
  fun backspaceInAnEmptyPair() = check("a: <caret>", "backspace", "a: {<caret>}")
}
