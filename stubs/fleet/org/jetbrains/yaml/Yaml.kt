// Stand-in for the host: YAML element types, and a small error-tolerant lexer and parser.
package fleet.org.jetbrains.yaml

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.org.jetbrains.yaml.YAMLElementTypes as E
import fleet.org.jetbrains.yaml.YAMLTokenTypes as T

class YAMLElementType(name: String) : IElementType(name)

private fun t(name: String) = YAMLElementType(name)

object YAMLTokenTypes {
  val EOL = t("EOL")
  val INDENT = t("INDENT")
  val WHITESPACE = t("WHITESPACE")
  val COMMENT = t("COMMENT")
  val DOCUMENT_MARKER = t("DOCUMENT_MARKER")
  val SEQUENCE_MARKER = t("SEQUENCE_MARKER")
  val QUESTION = t("QUESTION")
  val COLON = t("COLON")
  val COMMA = t("COMMA")
  val LBRACE = t("{")
  val RBRACE = t("}")
  val LBRACKET = t("[")
  val RBRACKET = t("]")
  val TAG = t("TAG")
  val TEXT = t("TEXT")
  val SCALAR_KEY = t("SCALAR_KEY")
  val SCALAR_STRING = t("SCALAR_STRING")
  val SCALAR_DSTRING = t("SCALAR_DSTRING")
  val SCALAR_LIST = t("SCALAR_LIST")
  val SCALAR_TEXT = t("SCALAR_TEXT")
}

object YAMLElementTypes {
  val FILE = t("FILE")
  val DOCUMENT = t("DOCUMENT")
  val MAPPING = t("MAPPING")
  val KEY_VALUE_PAIR = t("KEY_VALUE_PAIR")
  val SEQUENCE = t("SEQUENCE")
  val SEQUENCE_ITEM = t("SEQUENCE_ITEM")
  val HASH = t("HASH")
  val ARRAY = t("ARRAY")
  /**
   * This stub's parser never builds an ANCHOR_NODE, unlike the IntelliJ YAML parser, which wraps
   * an &anchor and the value after it in one.
   */
  val ANCHOR_NODE = t("ANCHOR_NODE")
  val SCALAR_PLAIN_VALUE = t("SCALAR_PLAIN_VALUE")
  val SCALAR_QUOTED_STRING = t("SCALAR_QUOTED_STRING")
  val SCALAR_LIST_VALUE = t("SCALAR_LIST_VALUE")
  val SCALAR_TEXT_VALUE = t("SCALAR_TEXT_VALUE")
}

fun parseYaml(text: String): SyntaxNode = YamlParser(text).file()

private fun lex(s: String): List<SyntaxNode> {
  val out = mutableListOf<SyntaxNode>()
  var i = 0
  var depth = 0
  var indent = 0
  var block: YAMLElementType? = null
  var blockIndent = 0
  var inBlock = false
  fun blank(k: Int) = k >= s.length || s[k] in " \t\n"
  fun flowEnd(k: Int) = depth > 0 && k < s.length && s[k] in ",]}"
  fun colonAt(k: Int) = s[k] == ':' && (blank(k + 1) || flowEnd(k + 1))
  while (i < s.length) {
    val c = s[i]
    val lineStart = i == 0 || s[i - 1] == '\n'
    val lineEnd = s.indexOf('\n', i).let { if (it < 0) s.length else it }
    if (lineStart) {
      indent = s.substring(i, lineEnd).takeWhile { it == ' ' }.length
      // Block text goes on over blank lines and lines indented past the indicator's line.
      inBlock = block != null && (indent == lineEnd - i || indent > blockIndent)
      if (!inBlock) block = null
    }
    var e = i + 1
    val type = when {
      c == '\n' -> T.EOL
      c == ' ' || c == '\t' -> {
        while (e < s.length && s[e] in " \t") e++
        if (lineStart) T.INDENT else T.WHITESPACE
      }
      inBlock -> { e = lineEnd; block!! }
      lineStart && s.startsWith("---", i) && blank(i + 3) -> { e = i + 3; T.DOCUMENT_MARKER }
      c == '#' -> { e = lineEnd; T.COMMENT }
      c == '-' && blank(i + 1) -> T.SEQUENCE_MARKER
      c == '?' && blank(i + 1) -> T.QUESTION
      colonAt(i) -> T.COLON
      c == '{' || c == '[' -> { depth++; if (c == '{') T.LBRACE else T.LBRACKET }
      c == '}' || c == ']' -> { depth = maxOf(0, depth - 1); if (c == '}') T.RBRACE else T.RBRACKET }
      c == ',' && depth > 0 -> T.COMMA
      c == '!' -> { while (!blank(e)) e++; T.TAG }
      (c == '|' || c == '>') && depth == 0 -> {
        e = lineEnd
        blockIndent = indent
        (if (c == '|') T.SCALAR_LIST else T.SCALAR_TEXT).also { block = it }
      }
      c == '\'' || c == '"' -> {
        while (e < lineEnd && s[e] != c) e++
        if (e < lineEnd) e++
        if (c == '"') T.SCALAR_DSTRING else T.SCALAR_STRING
      }
      else -> {
        // An anchor or alias such as &a or *a ends up in this plain TEXT branch, and so does a
        // "..." document end, because this stub has no ANCHOR, ALIAS or DOCUMENT_END tokens; the
        // IntelliJ YAML lexer emits those token types instead.
        while (e < lineEnd && !colonAt(e) && !flowEnd(e) && !(s[e] == '#' && s[e - 1] == ' ')) e++
        while (s[e - 1] == ' ') e--
        T.TEXT
      }
    }
    out += SyntaxNode(type, i.toLong(), e.toLong(), s)
    i = e
  }
  return out
}

/**
 * Nodes are parsed by column. A sequence or mapping keeps the blanks that end the line of its last
 * entry; any other element starts and ends with a non-blank leaf.
 */
private class YamlParser(private val s: String) {
  private val toks = lex(s)
  private val blanks = setOf(T.EOL, T.INDENT, T.WHITESPACE, T.COMMENT)
  private val closers = setOf(T.RBRACE, T.RBRACKET, T.COMMA)
  private var i = 0

  private fun blank(j: Int) = toks[j].type in blanks
  private fun type(j: Int) = toks[j].type
  private fun col(j: Int) = toks[j].startOffset.toInt().let { it - s.lastIndexOf('\n', it - 1) - 1 }
  private fun lineStart(j: Int) = toks[j].startOffset.toInt().let { s.substring(it - col(j), it).isBlank() }
  private fun sameLine(j: Int) = (i until j).none { type(it) == T.EOL }

  private fun take(type: IElementType = type(i)) =
    toks[i++].let { if (it.type == type) it else SyntaxNode(type, it.startOffset, it.endOffset, s) }

  private fun el(type: IElementType, kids: List<SyntaxNode>) =
    SyntaxNode(type, kids.first().startOffset, kids.last().endOffset, s, kids)

  private fun isKey(j: Int): Boolean {
    if (type(j) != T.TEXT && type(j) != T.SCALAR_STRING && type(j) != T.SCALAR_DSTRING) return false
    val k = if (j + 1 < toks.size && type(j + 1) == T.WHITESPACE) j + 2 else j + 1
    return k < toks.size && type(k) == T.COLON
  }

  /** Takes the blanks up to the next token when test accepts that token. */
  private fun blanksThen(kids: MutableList<SyntaxNode>, test: (Int) -> Boolean): Boolean {
    var j = i
    while (j < toks.size && blank(j)) j++
    if (j == toks.size || !test(j)) return false
    while (i < j) kids += take()
    return true
  }

  private fun sameLineBlanks(kids: MutableList<SyntaxNode>) {
    while (i < toks.size && (type(i) == T.WHITESPACE || type(i) == T.COMMENT)) kids += take()
  }

  private fun value(kids: MutableList<SyntaxNode>, column: Int) {
    if (blanksThen(kids) { sameLine(it) && type(it) !in closers || col(it) > column }) kids += node()
  }

  private fun node(): SyntaxNode {
    val t = type(i)
    return when {
      t == T.SEQUENCE_MARKER -> entries(E.SEQUENCE, col(i), { type(it) == T.SEQUENCE_MARKER }) {
        el(E.SEQUENCE_ITEM, mutableListOf(take()).also { value(it, col(i - 1)) })
      }
      isKey(i) -> entries(E.MAPPING, col(i), ::isKey) { pair() }
      t == T.LBRACE -> flow(E.HASH, T.RBRACE)
      t == T.LBRACKET -> flow(E.ARRAY, T.RBRACKET)
      t == T.SCALAR_LIST || t == T.SCALAR_TEXT -> {
        val kids = mutableListOf(take())
        while (blanksThen(kids) { type(it) == t }) kids += take()
        el(if (t == T.SCALAR_LIST) E.SCALAR_LIST_VALUE else E.SCALAR_TEXT_VALUE, kids)
      }
      t == T.SCALAR_STRING || t == T.SCALAR_DSTRING -> el(E.SCALAR_QUOTED_STRING, listOf(take()))
      t == T.TEXT -> el(E.SCALAR_PLAIN_VALUE, listOf(take()))
      else -> take()
    }
  }

  private fun entries(type: IElementType, column: Int, starts: (Int) -> Boolean, entry: () -> SyntaxNode): SyntaxNode {
    val kids = mutableListOf<SyntaxNode>()
    do {
      kids += entry()
      sameLineBlanks(kids)
    } while (blanksThen(kids) { starts(it) && col(it) == column && lineStart(it) })
    return el(type, kids)
  }

  private fun pair(): SyntaxNode {
    val column = col(i)
    val kids = mutableListOf(take(if (type(i) == T.TEXT) T.SCALAR_KEY else type(i)))
    sameLineBlanks(kids)
    kids += take()
    value(kids, column)
    return el(E.KEY_VALUE_PAIR, kids)
  }

  private fun flow(type: IElementType, close: IElementType): SyntaxNode {
    val kids = mutableListOf(take())
    while (i < toks.size && type(i) != close) kids += if (blank(i) || type(i) == T.COMMA) take() else if (isKey(i)) pair() else node()
    if (i < toks.size) kids += take()
    return el(type, kids)
  }

  fun file(): SyntaxNode {
    val kids = mutableListOf<SyntaxNode>()
    while (i < toks.size) {
      if (blank(i)) {
        kids += take()
        continue
      }
      val doc = mutableListOf<SyntaxNode>()
      if (type(i) == T.DOCUMENT_MARKER) doc += take()
      while (i < toks.size && type(i) != T.DOCUMENT_MARKER) doc += if (blank(i)) take() else node()
      val trailing = doc.takeLastWhile { it.type in blanks }
      kids += el(E.DOCUMENT, doc.dropLast(trailing.size))
      kids += trailing
    }
    return SyntaxNode(E.FILE, 0, s.length.toLong(), s, kids)
  }
}
