/*
 * The single-method value interface that every source type here implements. It is covariant in T.
 */
package sources

/**
 * A source of one value.
 */
interface Source<out T> {
    fun get(): T
}
