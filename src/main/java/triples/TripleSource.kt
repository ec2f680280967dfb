/*
 * Combines three sources into a Triple, reading them in order on each get. id is the last
 * constructor argument.
 */
package triples

import sources.Source

class TripleSource<A, B, C>(
    private val first: Source<A>,
    private val second: Source<B>,
    private val third: Source<C>,
    val id: Int
) : Source<Triple<A, B, C>> {

    override fun get(): Triple<A, B, C> = Triple(first.get(), second.get(), third.get())
}
