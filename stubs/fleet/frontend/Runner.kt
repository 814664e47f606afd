// Stand-in for the host: the example runner. ACTION FILE [ARG]: loads the plug-in through its start,
// opens FILE, applies ACTION and prints the text with its markers.
package fleet.frontend

import andel.editor.Caret
import andel.editor.MutableEditor
import andel.editor.replaceSelection
import andel.operation.composeAll
import andel.text.Text
import boringFormatter.breaker.lineBreakEdits
import boringFormatter.breaker.spacingEdits
import boringFormatter.indenter.reindentEdits
import fleet.api.workspace.document.LanguageId
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.leafByOffset
import fleet.com.jetbrains.lang.syntax.walk
import fleet.common.document.DocumentEntity
import fleet.frontend.editor.DbMutableEditor
import fleet.frontend.editor.typing.press
import fleet.frontend.lang.FoldableNodeAspect
import fleet.frontend.lang.Language
import fleet.frontend.lang.Plugin
import fleet.frontend.lang.SimpleBraceNodeAspect
import fleet.frontend.lang.entityStore
import fleet.frontend.lang.language
import fleet.frontend.lang.pasteProcessors
import fleet.frontend.lang.syntaxAtOffset
import java.io.File

const val CARET = "<caret>"
const val SELECTION = "<selection>"

/** Starts each plug-in once, through its start object. */
val plugins by lazy {
  listOf("fleet.language.yaml.YamlPlugin").forEach { (Class.forName(it).getField("INSTANCE").get(null) as Plugin).start() }
}

fun main(args: Array<String>) {
  val arg = if (args[0] == "paste") File(args[2]).readText() else args.getOrNull(2)
  print(act(args[0], args[1], File(args[1]).readText(), arg))
}

/**
 * Opens a document named name with content, applies action (enter, backspace, type CHARS, paste
 * TEXT, format, brace, fold) and gives the result.
 */
fun act(action: String, name: String, content: String, arg: String?): String {
  plugins
  val languageId = LanguageId(if (name.endsWith(".yaml") || name.endsWith(".yml")) "yaml" else "text")
  val selection = content.indexOf(SELECTION).toLong()
  val unselected = content.replace(SELECTION, "")
  val caret = unselected.indexOf(CARET)
  val document = DocumentEntity(Text(unselected.replace(CARET, "")), languageId)
  val editor = DbMutableEditor(document, Caret(maxOf(caret, 0).toLong(), selection.takeIf { it >= 0 }), entityStore)
  val language = language(languageId)
  when (action) {
    "enter" -> editor.press(language.typingAssists, '\n')
    "backspace" -> editor.press(language.typingAssists, '\b')
    "type" -> arg!!.forEach { editor.press(language.typingAssists, it) }
    "paste" -> editor.paste(arg!!)
    "format" -> document.reformat(language)
    "brace" -> return document.brace(language, editor.currentCaret.offset)
    "fold" -> return document.fold(language)
    else -> error("unknown action $action")
  }
  val marked = StringBuilder(document.text.string)
  if (caret >= 0) marked.insert(editor.currentCaret.offset.toInt(), CARET)
  editor.currentCaret.selectionStart?.let { marked.insert(it.toInt(), SELECTION) }
  return marked.toString()
}

private fun DocumentEntity.ast() = syntaxAtOffset(0)?.astAdjusted

/** Pastes as the host does: every processor's beforePaste, the text over the selection, then each AfterPaste. */
private fun MutableEditor.paste(text: String) {
  val afterPastes = pasteProcessors.map { with(it) { beforePaste(listOf(text)) } }
  replaceSelection(text)
  afterPastes.forEach { it.afterPaste() }
}

/** Line breaks, then spacing, then indents, each pass through one composeAll. */
private fun DocumentEntity.reformat(language: Language) {
  language.lineBreakRules?.let { edit(composeAll(it.lineBreakEdits(ast()!!))) }
  language.spacerRules?.let { edit(composeAll(it.spacingEdits(ast()!!))) }
  language.formatIndenter?.let { edit(composeAll(it.reindentEdits(ast()!!))) }
}

private fun DocumentEntity.brace(language: Language, offset: Long): String {
  val leaf = ast()?.leafByOffset(offset) ?: return "no brace at the caret\n"
  val aspect = language.aspects[leaf.type] as? SimpleBraceNodeAspect ?: return "no brace at the caret\n"
  val partner = leaf.parent()?.children()?.firstOrNull { it.type == aspect.pairedNodeType }
  return "partner at ${partner?.startOffset}, ${aspect.shouldSuggestClosing(leaf)}\n"
}

private fun DocumentEntity.fold(language: Language): String {
  val regions = ast()?.walk().orEmpty().flatMap { (language.aspects[it.type] as? FoldableNodeAspect)?.foldableRegions(it).orEmpty() }
  return regions.joinToString("") { "${it.start} ${it.end} ${text.string.substring(it.start.toInt(), it.end.toInt()).replace("\n", "\\n")}\n" }
    .ifEmpty { "no region\n" }
}
