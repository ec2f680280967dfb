/*
 * Wraps a source so that its value is read at most once and then reused.
 */
package caching

import sources.Source

object Caching {

    /**
     * A source that asks [source] once, on its first get(), and gives that same value ever after.
     */
    fun <T> cached(source: Source<T>): Source<T> {
        return object : Source<T> {
            /**
             * lazy synchronizes its first initialization by default, so concurrent first calls
             * still read source only once.
             */
            private val value by lazy { source.get() }

            override fun get(): T = value
        }
    }
}
