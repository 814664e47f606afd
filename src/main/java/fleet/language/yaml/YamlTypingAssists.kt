/*
 * Adds YAML editing helpers to the editor: pairing of braces and quotes, Enter handlers that
 * continue a block sequence by inserting a new "- " item, and Backspace handlers, one of which
 * removes a freshly inserted empty "- " prefix. Each custom handler reads the syntax tree at the
 * caret. It then either edits the text and returns stopPropagation, or returns continuePropagation
 * and leaves the key to the other handlers registered in yamlTypingAssists. Small helpers find the
 * enclosing sequence item, skip blank siblings and decide whether an item holds more than its
 * marker.
 */
package fleet.language.yaml

import andel.editor.TransientEditor
import andel.editor.deleteBeforeCaret
import andel.editor.insertBeforeCaret
import andel.text.Text
import andel.text.indentFragmentOfLine
import andel.text.textLineAtOffset

import fleet.ast.WhitespaceNodeAspect
import fleet.ast.getActualAstAtOffset
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.leafByOffset
import fleet.com.jetbrains.lang.syntax.leafLeft
import fleet.com.jetbrains.lang.syntax.lastLeaf
import fleet.com.jetbrains.lang.syntax.sequenceLeft
import fleet.com.jetbrains.lang.syntax.siblings
import fleet.frontend.editor.typing.TypingAssistsBuilder
import fleet.frontend.editor.typing.assists
import fleet.frontend.lang.aspects.getNodeAspectProvider
import fleet.frontend.lang.aspects.leafLeftSkipWhitespaces
import fleet.frontend.lang.typingAssist.autoCloseBrace
import fleet.frontend.lang.typingAssist.autoCloseQuote
import fleet.frontend.lang.typingAssist.backspaceBrace
import fleet.frontend.lang.typingAssist.backspaceQuote
import fleet.frontend.lang.typingAssist.backspaceQuoteInToken
import fleet.frontend.lang.typingAssist.embraceBrace
import fleet.frontend.lang.typingAssist.embraceQuotes
import fleet.frontend.lang.typingAssist.enterInBrace
import fleet.frontend.lang.typingAssist.enterIndentAware
import fleet.frontend.lang.typingAssist.backspaceDeindent
import fleet.frontend.lang.typingAssist.backspaceSmart
import fleet.frontend.lang.typingAssist.backspaceSpace
import fleet.frontend.lang.typingAssist.enterAtEmptyLine
import fleet.frontend.lang.typingAssist.plainTextEnterInBracesEnterHandler
import fleet.org.jetbrains.yaml.YAMLElementTypes
import fleet.org.jetbrains.yaml.YAMLTokenTypes

val yamlTypingAssists = assists {
  autoCloseBrace("{([", "])}")
  embraceBrace("{([")
  autoCloseQuote()
  embraceQuotes()
  enterInBrace(YAMLTokenTypes.LBRACE, YAMLTokenTypes.RBRACE)
  enterInBrace(YAMLTokenTypes.LBRACKET, YAMLTokenTypes.RBRACKET)
  enterAtEmptyLine
  getYamlEnterInSequenceTypingAssists()
  plainTextEnterInBracesEnterHandler
  enterIndentAware(true)
  backspaceQuote()
  backspaceBrace()
  // The same token types are listed for both quote characters, covering comments and every scalar
  // kind.
  backspaceQuoteInToken("\"", YAMLTokenTypes.COMMENT, YAMLTokenTypes.SCALAR_STRING, YAMLTokenTypes.SCALAR_DSTRING, YAMLTokenTypes.SCALAR_TEXT)
  backspaceQuoteInToken("'", YAMLTokenTypes.COMMENT, YAMLTokenTypes.SCALAR_STRING, YAMLTokenTypes.SCALAR_DSTRING, YAMLTokenTypes.SCALAR_TEXT)
  getBackspaceEmptySequenceItem()
  backspaceSmart
  backspaceSpace
  backspaceDeindent
}

/**
 * Its length of 2 is also the number of characters the empty-item backspace removes.
 */
private const val PRECOOKED_LIST_ITEM_PREFIX = "- "
/**
 * Only the length of this text is compared, so any item that shrinks to one character after
 * whitespace is dropped counts as empty.
 */
private const val EMPTY_SEQUENCE_ITEM_TEXT = "-"

/**
 * Fires only when nothing but whitespace follows the caret on its line, the leaf before the
 * caret's leaf is a single space, and that space follows a sequence marker owned by a
 * SEQUENCE_ITEM. For "  - |" it deletes two characters and leaves "  |".
 */
private fun TypingAssistsBuilder.getBackspaceEmptySequenceItem() {
  backspace("yaml:backsapceEmptySequenceItem") {
    selectionFilter = onlyCaret
    handler {
      //check for empty line
      val interestingOffset = currentCaret.offset
      val text = document.text
      val line = text.view().textLineAtOffset(interestingOffset.toInt())
      // line.fromChar is the line's start offset, so the difference is the caret's column and the
      // subsequence runs to the line end.
      val restOfLine = line.subSequence(interestingOffset - line.fromChar).toString()
      if (restOfLine.isBlank()) {
        val ast = getActualAstAtOffset(this, interestingOffset) ?: return@handler continuePropagation
        val root = ast.root()
        // At the very end of the document no leaf covers the offset, so the last leaf of the tree
        // is used instead.
        val node = root.leafByOffset(interestingOffset)?.leafLeft() ?: root.lastLeaf() ?: return@handler continuePropagation
        if (node.text.contentEquals(" ") && node.leafLeft()?.takeIf { it.type == YAMLTokenTypes.SEQUENCE_MARKER }?.parent()?.type == YAMLElementTypes.SEQUENCE_ITEM) {
          deleteBeforeCaret(PRECOOKED_LIST_ITEM_PREFIX.length.toLong())
          stopPropagation
        }
        else {
          continuePropagation
        }
      } else {
        continuePropagation
      }
    }
  }
}

private fun TypingAssistsBuilder.getYamlEnterInSequenceTypingAssists() {
  enter("yaml:enterInSequenceTypingAssists") {
    selectionFilter = onlyCaret
    handler {
      // Looks one character left of the caret so the leaf just typed is examined; the clamp keeps
      // offset 0 valid at document start.
      val interestingOffset = (currentCaret.offset - 1).coerceAtLeast(0)
      val ast = getActualAstAtOffset(this, interestingOffset) ?: return@handler continuePropagation
      val root = ast.root()
      val node = root.leafByOffset(interestingOffset)
      if (node == null) {
        return@handler continuePropagation
      }
      // A caret strictly inside a token, such as one splitting a scalar, is left to the other
      // handlers.
      if (node.startOffset < currentCaret.offset && node.endOffset > currentCaret.offset) {
        return@handler continuePropagation
      }
      //if we just wrote a key/value pair and hit enter - we insert precooked sequence prefix
      val sLeft = firstCodeLikeSiblingOrNull(node.siblings(false))
      val sRight = firstCodeLikeSiblingOrNull(node.siblings(true, true))
      if (sLeft?.type == YAMLTokenTypes.COLON && node.parent()?.type == YAMLElementTypes.KEY_VALUE_PAIR && sRight?.type == YAMLElementTypes.SEQUENCE) {
        val line = lineAt(this, sRight.startOffset)
        val indent = indentFragmentOfLine(line)
        insertBeforeCaret("\n$indent$PRECOOKED_LIST_ITEM_PREFIX")
        return@handler stopPropagation
      }

      //if cursor is at the end of list indicator - we insert precooked sequence prefix
      val neighbour = leafLeftSkipWhitespaces(node, getNodeAspectProvider(document).getAspectMap(WhitespaceNodeAspect.Id))
      if (neighbour?.type == YAMLTokenTypes.SEQUENCE_MARKER) {
        val line = lineAt(this, interestingOffset)
        val indent = indentFragmentOfLine(line)
        insertBeforeCaret("\n$indent$PRECOOKED_LIST_ITEM_PREFIX")
        return@handler stopPropagation
      }
      // The indent is taken from the line where the item starts, not the caret line, so Enter on a
      // wrapped item still aligns the new marker with its siblings.
      val parentSequenceItem = node.findParentSequenceItem()
      if (parentSequenceItem != null && isNonEmptySequenceItem(parentSequenceItem)) {
        val line = lineAt(this, parentSequenceItem.startOffset)
        val indent = indentFragmentOfLine(line)
        insertBeforeCaret("\n$indent$PRECOOKED_LIST_ITEM_PREFIX")
        return@handler stopPropagation
      }

      continuePropagation
    }
  }
}

/**
 * Steps left to the first non-WHITESPACE node, then climbs from it until a SEQUENCE_ITEM is found,
 * or returns null.
 */
internal fun SyntaxNode.findParentSequenceItem(): SyntaxNode? {
  return sequenceLeft().first { it.type != YAMLTokenTypes.WHITESPACE }.findAncestor { fN ->
    fN.type == YAMLElementTypes.SEQUENCE_ITEM
  }
}

/**
 * The test is applied to the node itself before its parents; null is returned once the root's
 * parent is passed.
 */
private fun SyntaxNode.findAncestor(f: (SyntaxNode) -> Boolean): SyntaxNode? {
  var current: SyntaxNode? = this
  while (current != null) {
    if (f(current)) {
      return current
    }
    current = current.parent()
  }
  return null
}

private fun lineAt(editor: TransientEditor, offset: Long) = lineAt(editor.document.text, offset)

/**
 * The Long offset is narrowed to Int for the text view lookup.
 */
private fun lineAt(text: Text, offset: Long) = text.view().textLineAtOffset(offset.toInt())

/**
 * Skips space nodes and, unless skipEOL is false, newline nodes; returns null when nothing else
 * remains.
 */
private fun firstCodeLikeSiblingOrNull(sequence: Sequence<SyntaxNode>, skipEOL: Boolean = true): SyntaxNode? {
  return sequence
    .dropWhile {
      YamlIndentParserSpecific.isSpace(it) || skipEOL && YamlIndentParserSpecific.isNewLine(it)
    }.firstOrNull()
}

/**
 * "- " reduces to "-" (length 1) and counts as empty; "- a" reduces to "-a" (length 2) and counts
 * as non-empty; a null or non-item node gives false.
 */
internal fun isNonEmptySequenceItem(node: SyntaxNode?) =
  node?.type == YAMLElementTypes.SEQUENCE_ITEM && node.text.dropWhitespaces().length != EMPTY_SEQUENCE_ITEM_TEXT.length

/**
 * Only space, tab and line feed are removed; carriage returns and other whitespace are kept.
 */
private fun CharSequence.dropWhitespaces(): String {
  val droppedChars = charArrayOf(' ', '\t', '\n')
  return filter { !droppedChars.contains(it) }.toString()
}
