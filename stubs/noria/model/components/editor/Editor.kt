// Stand-in for the host: closing suggestions and paste processors.
package noria.model.components.editor

import andel.editor.MutableEditor

interface SuggestClosing {
  data class Visible(val symbol: String, val pairedSymbol: String) : SuggestClosing
}

/** The host calls beforePaste on every paste, then each AfterPaste once the text is in. */
interface EditorPasteProcessor {
  fun MutableEditor.beforePaste(inputs: List<String>): AfterPaste

  fun interface AfterPaste {
    fun afterPaste()
  }
}
