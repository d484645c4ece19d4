/*
 * Orders pairs in ascending order of their Double second value, ignoring the first.
 */
package org.alvavik.alvavik.auto

internal class PairSecondComparator<T> : Comparator<Pair<T, Double>> {
    override fun compare(a: Pair<T, Double>, b: Pair<T, Double>): Int =
        a.second.compareTo(b.second)
}
