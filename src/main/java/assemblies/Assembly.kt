/*
 * Reads five assignable source slots into one list in a fixed declared order, whatever order they
 * were assigned in: store is index 3 and secondaryStore index 4.
 */
package assemblies

import sources.Source

/**
 * Gives the values of its slots as a list, in the order they are set.
 */
class Assembly(val id: Int) : Source<List<Any?>> {
    lateinit var defaults: Source<*>
    lateinit var contextCache: Source<*>
    lateinit var tripleSource: Source<*>
    lateinit var store: Source<*>
    lateinit var secondaryStore: Source<*>

    /**
     * Every slot must be assigned before this call, since reading an unset lateinit slot throws.
     */
    override fun get(): List<Any?> =
        listOf(defaults, contextCache, tripleSource, store, secondaryStore).map { it.get() }
}
