/*
 * Reads four sources given at construction into a list in the order defaults, store, tripleSource,
 * secondaryStore, so the stores sit at indices 1 and 3.
 */
package bootstrap

import sources.Source

/**
 * Gives the values of its four sources as a list.
 */
class Bootstrap(
    private val defaults: Source<*>,
    private val store: Source<*>,
    private val tripleSource: Source<*>,
    private val secondaryStore: Source<*>
) : Source<List<Any?>> {

    override fun get(): List<Any?> = listOf(defaults, store, tripleSource, secondaryStore).map { it.get() }
}
