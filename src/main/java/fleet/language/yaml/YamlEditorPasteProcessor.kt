/*
 * Builds a paste processor that fixes up YAML sequences after a paste. beforePaste records the
 * primary caret offset before the text goes in and returns a callback that runs after the paste.
 * That callback acts only on a DbMutableEditor whose document has the given language id. It first
 * adds missing "- " markers to pasted sequence lines, then runs each registered
 * YamlPastePostProcessorEntity that reports itself applicable, passing the same pre-paste offset.
 */
package fleet.language.yaml

import andel.editor.MutableEditor
import andel.editor.primaryCaret
import andel.intervals.toReversedList
import andel.operation.Operation
import andel.operation.composeAll
import andel.text.line
import andel.text.textLine
import andel.text.textLineAtOffset
import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.workspace.document.LanguageId
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.descendantsByOffset
import fleet.common.document.DocumentEntity
import fleet.common.document.getLanguageId
import fleet.frontend.document.mutate
import fleet.frontend.editor.DbMutableEditor
import fleet.frontend.lang.syntaxAtOffset
import fleet.org.jetbrains.yaml.YAMLElementTypes
import fleet.ast.textRange
import noria.model.components.editor.EditorPasteProcessor

fun yamlPasteProcessor(languageId: LanguageId): EditorPasteProcessor {
    return object : EditorPasteProcessor {
        override fun MutableEditor.beforePaste(
            inputs: List<String>
        ): EditorPasteProcessor.AfterPaste {
            // Captured here because the caret has moved by the time the AfterPaste callback runs.
            val caretOffsetBeforePaste = primaryCaret.offset
            return EditorPasteProcessor.AfterPaste {
                val afterPasteEditor = this as? DbMutableEditor ?: return@AfterPaste
                val documentEntity = afterPasteEditor.dbEditor.document
                if (documentEntity.getLanguageId() == languageId) {
                    adjustSequenceItemsOnPaste(
                        afterPasteEditor.changeScope,
                        documentEntity,
                        inputs,
                        caretOffsetBeforePaste
                    )
                    YamlPastePostProcessorEntity.all()
                        .filter { it.isApplicable(afterPasteEditor, inputs) }
                        .forEach { it.processor(afterPasteEditor, caretOffsetBeforePaste) }
                }
            }
        }
    }
}

// Prefixes pasted lines with "- " at the sequence's indentation when pasting into a YAML sequence item.
private fun adjustSequenceItemsOnPaste(changeScope: ChangeScope, documentEntity: DocumentEntity, inputs: List<String>, caretOffsetBeforePaste: Long) {
    // Empty inputs give no lines, and then nothing is edited.
    val inputLines = inputs.flatMap { it.split('\n') }
    // A first line that ends with ":" reads as a mapping key, so sequence handling is skipped.
    if (inputLines.isNotEmpty() && !inputLines[0].trimEnd().endsWith(":")) {
        val container = documentEntity.syntaxAtOffset(caretOffsetBeforePaste) ?: return
        val ast = container.astAdjusted ?: return
        // Picks the first sequence or sequence item found in the reversed list of nodes at the
        // caret offset.
        var item = ast.root().descendantsByOffset(caretOffsetBeforePaste).toReversedList().find { it.type == YAMLElementTypes.SEQUENCE_ITEM || it.type == YAMLElementTypes.SEQUENCE } ?: return
        if (item.type == YAMLElementTypes.SEQUENCE) {
            // When a whole sequence is hit, the target is the child item that ends one character
            // before the caret; for example, an item ending at 20 matches a caret at 21.
            item = item.children().find { it.type == YAMLElementTypes.SEQUENCE_ITEM && it.textRange.end == caretOffsetBeforePaste - 1 } ?: return
        } else if (!item.text.contains(inputLines[0])) {
            return
        }
        val documentText = documentEntity.text
        val firstLine = documentText.view().textLineAtOffset(item.startOffset.toInt())
        if (!firstLine.asCharSequence().contains("- ")) return
        // For a first line "  - a" this gives index 2 and the indent "  ".
        val indexOfSeqStart = firstLine.asCharSequence().indexOf("- ")
        val wsBefore = firstLine.asCharSequence().subSequence(0, indexOfSeqStart).toString()
        val lineIndex = firstLine.lineNumber
        val allEdits = mutableListOf<Operation>()
        val textLength = documentText.charCount
        if (inputLines[0].trimStart().startsWith("- ")) {
            // Pasted text that already starts with "- " would leave the line with two markers, so
            // the first "- " on the item's line is deleted.
            allEdits.add(Operation.deleteAt(relativeOffset = indexOfSeqStart + firstLine.fromChar, contents = "- ", oldLength = textLength))
        }
        var inlineBlockOffset = -1
        // Pasted line n (counting from 0 after the first) is looked for on document line lineIndex
        // + n + 1. Lines past the end of the document are skipped.
        for ((index, inputLine) in inputLines.drop(1).withIndex()) {
            if (lineIndex + index + 1 < documentText.lineCount) {
                val line = documentText.view().textLine((lineIndex + index + 1).line)
                if (line.toString().contains(inputLine)) {
                    // A line ending in "|" opens a block scalar. Its indentation is stored and the
                    // line gets no marker.
                    if (inputLine.trimEnd().endsWith('|')) {
                        inlineBlockOffset = inputLine.takeWhile { it.isWhitespace() }.length
                        continue
                    }
                    if (inputLine.isNotBlank() && !line.toString().trimStart().startsWith("-") && !inputLine.contains(": ")) {
                        // Inside a block scalar, lines indented differently from the "|" line are
                        // block content and are left alone. The first line at the same indentation
                        // ends the block and is prefixed.
                        if (inlineBlockOffset >= 0) {
                            val offset = inputLine.takeWhile { it.isWhitespace() }.length
                            if (offset != inlineBlockOffset) continue
                            inlineBlockOffset = -1
                        }
                        // Every operation is built against the unedited text length, so all
                        // offsets refer to the same text before composing.
                        allEdits += Operation.insertAt(relativeOffset = line.fromChar, contents = wsBefore + "- ", oldLength = textLength)
                    }
                }
            }
        }
        // All the changes are applied as a single composed edit within the caller's change scope.
        documentEntity.mutate(changeScope) {
            edit(composeAll(allEdits))
        }
    }
}
