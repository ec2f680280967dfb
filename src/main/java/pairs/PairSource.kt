/*
 * Combines two sources into a Pair, reading first and then second on each get.
 */
package pairs

import sources.Source

class PairSource<A, B>(
    val id: Int,
    private val first: Source<A>,
    private val second: Source<B>
) : Source<Pair<A, B>> {

    override fun get(): Pair<A, B> = Pair(first.get(), second.get())
}
