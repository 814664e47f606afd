/*
 * Drives the YAML plug-in through act, which starts plug-ins once and opens content with <caret>
 * and <selection> markers. The file name's extension picks the language. act applies one action
 * and returns the marked text, or a printed report for brace and fold.
 */
package fleet.language.yaml

import fleet.frontend.act
import fleet.frontend.lang.entityStore
import fleet.frontend.plugins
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
    // Enter on a key whose next line is a dash item opens a new item above it, at that item's
    // indent.
    check("items:\n  - <caret>\n  - a", "enter", "items:<caret>\n  - a")
    check("- a \n- <caret>", "enter", "- a <caret>")
    check("- [a]\n- <caret>", "enter", "- [a]<caret>")
    // A mapping line gets a bare break, with no dash and no indent.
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
    // With two blanks after the dash only one is deleted, and the dash stays.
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

  @Test
  fun pasteIntoAListItem() {
    check("list:\n  - a\n  - b\n  - c<caret>", "paste", "list:\n  - <caret>", "a\nb\nc")
    check("- x\n- y<caret>", "paste", "- <caret>", "- x\n- y")
    check("- k:\n  v<caret>", "paste", "- <caret>", "k:\n  v")
    // The blank line ends the dashing, so k: v is pasted as it is.
    check("- a\n\nk: v<caret>", "paste", "- <caret>", "a\n\nk: v")
  }

  @Test
  fun pasteKeepsABlockWithoutDashes() = check("- a\nt: |\n  x\n- b<caret>", "paste", "- <caret>", "a\nt: |\n  x\nb")

  @Test
  fun pasteLeavesOtherLanguagesAlone() = check("- a\nb<caret>", "paste", "- <caret>", "a\nb", "notes.txt")

  @Test
  fun pastePostProcessorsRunWhenApplicable() {
    val ran = mutableListOf<String>()
    // Reading plugins runs start, which registers the entity type before entityStore.new needs it.
    plugins
    entityStore.new(YamlPastePostProcessorEntity, YamlPastePostProcessorEntity.Processor({ _, inputs -> inputs == listOf("a\nb") }) { editor, caret ->
      ran += "$caret ${editor.document.text.string}"
    })
    entityStore.new(YamlPastePostProcessorEntity, YamlPastePostProcessorEntity.Processor({ _, _ -> false }) { _, _ -> ran += "not applicable" })
    act("paste", "t.yaml", "- <caret>", "a\nb")
    // The 2 equals the caret offset before the paste, while the text passed is already dashed.
    assertEquals(listOf("2 - a\n- b"), ran)
  }

  @Test
  fun formatSetsSpacing() = check("key: value", "format", "key :   value")

  @Test
  fun formatRuleBranches() {
    check("- a\n-\n", "format", "-   a\n-   \n")
    check("k: v", "format", "k:\n  v")
    // Trailing blanks go, but the break before the nested mapping stays.
    check("k:\n  b: 1", "format", "k:   \n  b: 1")
    check("a:\n  b: 1\n  c: 2", "format", "a:\n      b: 1\n      c: 2")
    check("t: |\n    keep\n      this", "format", "t: |\n    keep\n      this")
  }

  @Test
  fun bracePairs() {
    // The caret at 3 sits on the {, and its partner } is at offset 8.
    check("partner at 8, Visible(symbol={, pairedSymbol=})\n", "brace", "a: <caret>{b: 1}")
    check("partner at 3, Visible(symbol=], pairedSymbol=[)\n", "brace", "x: [1, 2<caret>]")
  }

  @Test
  fun foldDocuments() {
    // 3 to 8 runs from just after the first --- to the end of a: 1, and 12 to 17 does the same for
    // the second document.
    check("3 8 \\na: 1\n12 17 \\nb: 2\n", "fold", "---\na: 1\n---\nb: 2")
    check("no region\n", "fold", "a: 1")
  }
}
