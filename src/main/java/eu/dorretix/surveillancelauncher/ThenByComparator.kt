/*
 * Orders values by a primary comparator and breaks ties by comparing the two values as strings in
 * natural order.
 */
package eu.dorretix.surveillancelauncher

// Falls back to the natural string order when the primary comparator ties
class ThenByComparator<T>(private val primary: Comparator<T>) : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        val primaryResult = primary.compare(first, second)
        return if (primaryResult != 0) primaryResult else compareValues(
            first.toString(),
            second.toString()
        )
    }
}
