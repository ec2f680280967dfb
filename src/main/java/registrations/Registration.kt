/*
 * Reads seven assignable source slots into a list in declared order, whatever order they were
 * assigned in: store is index 2, secondaryStore index 5 and tertiaryStore index 6.
 */
package registrations

import sources.Source

/**
 * Gives the values of its slots as a list, in the order they are set.
 */
class Registration(val id: Int) : Source<List<Any?>> {
    lateinit var contextSource: Source<*>
    lateinit var contextCache: Source<*>
    lateinit var store: Source<*>
    lateinit var tripleSource: Source<*>
    lateinit var defaults: Source<*>
    lateinit var secondaryStore: Source<*>
    lateinit var tertiaryStore: Source<*>

    /**
     * Every slot must be assigned beforehand, since an unset one throws.
     */
    override fun get(): List<Any?> =
        listOf(contextSource, contextCache, store, tripleSource, defaults, secondaryStore, tertiaryStore)
            .map { it.get() }
}
