// Stand-in for the host: sequence helpers.
package andel.intervals

fun <T> Sequence<T>.toReversedList(): List<T> = toList().asReversed()
