// Stand-in for the host: its generic typing assists.
package fleet.frontend.lang.typingAssist

import andel.editor.TransientEditor
import andel.editor.deleteBeforeCaret
import andel.editor.insertBeforeCaret
import andel.operation.composeAll
import andel.operation.replaceAt
import andel.text.indentFragmentOfLine
import andel.text.line
import andel.text.textLine
import andel.text.textLineAtOffset
import boringFormatter.indenter.indentAt
import boringFormatter.indenter.intervals
import fleet.ast.getActualAstAtOffset
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.leafByOffset
import fleet.frontend.editor.typing.TypingAssistsBuilder
import fleet.frontend.lang.language

private const val PAIRS = "(){}[]''\"\""
private const val QUOTES = "'\""

private fun closerOf(opener: Char) = PAIRS[PAIRS.indexOf(opener) + 1]

private fun TransientEditor.charAt(offset: Long) = document.text.string.getOrNull(offset.toInt())

private fun TransientEditor.caretLine() = document.text.view().textLineAtOffset(currentCaret.offset.toInt())

private fun TransientEditor.betweenPair(openers: String) =
  charAt(currentCaret.offset - 1)?.let { it in openers && charAt(currentCaret.offset) == closerOf(it) } == true

private fun TransientEditor.openLineBetween() {
  val indent = indentFragmentOfLine(caretLine())
  insertBeforeCaret("\n$indent  \n$indent")
  currentCaret.offset -= indent.length + 1
}

/** Typing an opener adds its closer; typing a closer before the same one steps over it. */
fun TypingAssistsBuilder.autoCloseBrace(openers: String, closers: String) = typed("autoClose") {
  selectionFilter = onlyCaret
  handler { c ->
    if (c in closers && charAt(currentCaret.offset) == c) currentCaret.offset++
    else if (c in openers) insertBeforeCaret("$c${closerOf(c)}").also { currentCaret.offset-- }
    else return@handler continuePropagation
    stopPropagation
  }
}

fun TypingAssistsBuilder.autoCloseQuote() = autoCloseBrace(QUOTES, QUOTES)

/** An opener typed over a selection wraps it. */
fun TypingAssistsBuilder.embraceBrace(openers: String) = typed("embrace") {
  handler { c ->
    val start = currentCaret.selectionStart
    if (start == null || c !in openers) return@handler continuePropagation
    document.edit(composeAll(listOf(replaceAt(start, "", "$c"), replaceAt(currentCaret.offset, "", "${closerOf(c)}"))))
    currentCaret.selectionStart = null
    stopPropagation
  }
}

fun TypingAssistsBuilder.embraceQuotes() = embraceBrace(QUOTES)

private fun TypingAssistsBuilder.enterIf(test: TransientEditor.() -> Boolean) = enter("enterInBraces") {
  handler { if (test()) stopPropagation.also { openLineBetween() } else continuePropagation }
}

fun TypingAssistsBuilder.enterInBrace(left: IElementType, right: IElementType) = enterIf {
  val ast = getActualAstAtOffset(this, currentCaret.offset)
  ast?.leafByOffset(currentCaret.offset - 1)?.type == left && ast?.leafByOffset(currentCaret.offset)?.type == right
}

val TypingAssistsBuilder.plainTextEnterInBracesEnterHandler: Unit get() = enterIf { betweenPair("([{") }

val TypingAssistsBuilder.enterAtEmptyLine: Unit get() = enter("enterAtEmptyLine") {
  handler {
    if (caretLine().toString().isNotBlank()) return@handler continuePropagation
    insertBeforeCaret("\n" + indentFragmentOfLine(caretLine()))
    stopPropagation
  }
}

/** Enter, then the indent that the language's new-line (if true) or format indenting rules give. */
fun TypingAssistsBuilder.enterIndentAware(newLineRules: Boolean) = enter("enterIndentAware") {
  handler {
    val language = language(document.languageId)
    val rules = (if (newLineRules) language.newLineIndenter else language.formatIndenter) ?: return@handler continuePropagation
    val ast = getActualAstAtOffset(this, currentCaret.offset) ?: return@handler continuePropagation
    val text = document.text
    val indent = rules.intervals(ast).indentAt(ast.text, currentCaret.offset, caretLine().lineNumber + 1) { indentFragmentOfLine(text.textLine(it.line)).length }
    insertBeforeCaret("\n" + " ".repeat(indent ?: indentFragmentOfLine(caretLine()).length))
    stopPropagation
  }
}

/** Backspace between an empty pair deletes both. */
fun TypingAssistsBuilder.backspaceBrace(openers: String = "([{") = backspace("backspacePair") {
  handler {
    if (!betweenPair(openers)) return@handler continuePropagation
    currentCaret.offset++
    deleteBeforeCaret(2)
    stopPropagation
  }
}

fun TypingAssistsBuilder.backspaceQuote() = backspaceBrace(QUOTES)

/** A quote inside one of the tokens is deleted alone. */
fun TypingAssistsBuilder.backspaceQuoteInToken(quote: String, vararg tokens: IElementType) = backspace("backspaceQuoteInToken") {
  handler {
    val offset = currentCaret.offset - 1
    val type = getActualAstAtOffset(this, offset)?.leafByOffset(offset)?.type
    if ("${charAt(offset)}" != quote || tokens.none { it == type }) return@handler continuePropagation
    deleteBeforeCaret(1)
    stopPropagation
  }
}

/** Backspace in a line's leading blanks goes back to the previous indent stop, two spaces. */
val TypingAssistsBuilder.backspaceDeindent: Unit get() = backspace("deindent") {
  handler {
    val column = (currentCaret.offset - caretLine().fromChar).toInt()
    if (column == 0 || caretLine().toString().take(column).isNotBlank()) return@handler continuePropagation
    deleteBeforeCaret((column - 1) % 2 + 1L)
    stopPropagation
  }
}

val TypingAssistsBuilder.backspaceSmart: Unit get() = backspaceDeindent
val TypingAssistsBuilder.backspaceSpace: Unit get() = backspaceDeindent
