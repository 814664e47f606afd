// Stand-in for the host: immutable text, its lines and ranges.
package andel.text

class Text(val string: String) {
  fun view() = this
  val charCount: Long get() = string.length.toLong()
  val lineCount: Int get() = string.count { it == '\n' } + 1
}

data class Line(val number: Int)
data class TextRange(val start: Long, val end: Long)

class TextLine(val lineNumber: Int, val fromChar: Long, private val chars: String) {
  fun asCharSequence(): CharSequence = chars
  fun subSequence(from: Long) = chars.substring(from.toInt())
  override fun toString() = chars
}

val Int.line get() = Line(this)

fun Text.textLine(line: Line): TextLine {
  var from = 0
  repeat(line.number) { from = string.indexOf('\n', from) + 1 }
  val to = string.indexOf('\n', from).let { if (it < 0) string.length else it }
  return TextLine(line.number, from.toLong(), string.substring(from, to))
}

fun Text.textLineAtOffset(offset: Int) = textLine(string.take(offset).count { it == '\n' }.line)

fun indentFragmentOfLine(line: TextLine) = line.toString().takeWhile { it == ' ' || it == '\t' }
